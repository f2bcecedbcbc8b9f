/*
 * Builds the update processor that forwards pushed Solr commands to a connector job. PushFetcher
 * sets the job after Solr loads this factory from the core's config, and each request then gets a
 * new processor sharing that job.
 */
package com.ixsadex.connectors.push;

import com.ixsadex.connectors.job.ConnectorJob;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

public class PushUpdateRequestProcessorFactory extends UpdateRequestProcessorFactory {

  /**
   * Null until PushFetcher calls setJob once the core has started.
   */
  ConnectorJob job;

  public void setJob(ConnectorJob job) {
    this.job = job;
  }

  @Override
  public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next) {
    // Requests that arrive before the job is set fail here and are not accepted.
    if (job == null)
      throw new RuntimeException("state is not set");
    return new PushUpdateRequestProcessor(req, rsp, job);
  }
}
