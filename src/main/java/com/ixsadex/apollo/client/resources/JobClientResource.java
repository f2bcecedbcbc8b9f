package com.ixsadex.apollo.client.resources;

/**
 * Client of the job scheduler service.
 */
public interface JobClientResource {

  /**
   * Drops the schedule of the resource's jobs.
   */
  void resetJobConfig(String resource) throws Exception;
}
