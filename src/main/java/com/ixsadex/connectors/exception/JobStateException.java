package com.ixsadex.connectors.exception;

import java.util.Collections;
import java.util.List;

/**
 * Thrown when an operation is refused because of the state of one or more jobs.
 */
public class JobStateException extends ConnectorException {

  private final List<String> jobs;

  public JobStateException(List<String> jobs) {
    this("Jobs are still running", jobs);
  }

  public JobStateException(String state, List<String> jobs) {
    // The message ends with the job list, such as "Jobs are still running: [a, b]".
    super(state + ": " + jobs);
    this.jobs = jobs;
  }

  /**
   * The message is kept as given; the job id is not appended to it.
   */
  public JobStateException(String message, String jobId) {
    super(message);
    this.jobs = Collections.singletonList(jobId);
  }

  public List<String> getJobs() {
    return jobs;
  }
}
