/*
 * A JobStateException with the given message, naming a single job.
 */
package com.ixsadex.connectors.exception;

public class JobStateNotFoundException extends JobStateException {

  public JobStateNotFoundException(String message, String jobId) {
    super(message, jobId);
  }
}
