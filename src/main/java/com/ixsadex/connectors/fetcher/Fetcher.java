package com.ixsadex.connectors.fetcher;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.job.ConnectorJob;

import java.util.concurrent.TimeUnit;

/**
 * Reads a job's data source and hands what it finds to the job as documents.
 */
public abstract class Fetcher {

  public static final String FETCH_TIME_FIELD = "_lw_fetch_time_ms_l";

  protected ConnectorJob job;
  /**
   * Volatile, so a change made by stop() or abort() on one thread is seen by other threads.
   */
  protected volatile boolean running;

  public void init(ConnectorJob job) throws ConnectorException {
    this.job = job;
  }

  /**
   * Subclasses call this first, so running is true while they fetch.
   */
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    running = true;
  }

  public void stop() throws ConnectorException {
    running = false;
  }

  public void abort() throws ConnectorException {
    running = false;
  }

  /**
   * Records how long fetching the document took, in milliseconds.
   */
  public static void addFetchTimeField(PipelineDocument doc, long nanos) {
    // Truncates toward zero: 1,999,999 ns is stored as 1 ms.
    doc.setField(FETCH_TIME_FIELD, TimeUnit.NANOSECONDS.toMillis(nanos));
  }
}
