/*
 * Collects a few sample documents from a data source by running a throwaway copy of it. The
 * constructor clones the given source and adds a suffix to its id, collection and pipeline. sample
 * clamps the limit and the wait time. start registers the copy, looks up its connector and starts
 * a job whose processor hands each document to a SynchronousQueue, and sample polls that queue
 * until it has enough documents or time runs out. A CleanupTask then closes the processor, stops
 * the job, resets the connector's data and removes the temporary data source, logging each failure
 * and carrying on.
 */
package com.ixsadex.connectors;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.manager.ConnectorManager;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.pipeline.AbstractPipelineProcessor;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.registry.ConnectorRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceSampler {
  private static final Logger logger = LoggerFactory.getLogger(DataSourceSampler.class);
  /**
   * Document limits: default 25, allowed 1 to 100. Wait times below are in seconds: default 30,
   * allowed 5 to 45.
   */
  private static final Integer DEFAULT_LIMIT = 25;
  private static final Integer MIN_LIMIT = 1;
  private static final Integer MAX_LIMIT = 100;
  private static final Integer DEFAULT_WAIT_TIME = 30;
  private static final Integer MIN_WAIT_TIME = 5;
  private static final Integer MAX_WAIT_TIME = 45;
  /**
   * This many milliseconds is passed to stopJob during cleanup.
   */
  public static final int CONNECTOR_JOB_STOP_WAIT_TIME_MS = 2500;
  private static final String TMP_DS_SUFFIX = "_sample_tmp";

  private final DataSource ds;
  private final ConnectorManager connectorManager;
  private final ConnectorRegistry connectorRegistry;

  /**
   * For example, an id of "web" becomes "web_sample_tmp". The same suffix is added to the
   * collection and the pipeline.
   */
  public DataSourceSampler(ConnectorManager connectorManager, ConnectorRegistry connectorRegistry, DataSource ds) {
    // Create a temp DS based on the parameter DS, with extra suffixes to prevent
    // collisions with any real DS.
    ds = new DataSource(ds);
    ds.setId(ds.getId() + TMP_DS_SUFFIX);
    ds.setCollection(ds.getCollection() + TMP_DS_SUFFIX);
    ds.setPipeline(ds.getPipeline() + TMP_DS_SUFFIX);
    ds.setDescription("tmp-ds-for-data-sample-purposes-only");
    this.ds = ds;
    this.connectorManager = connectorManager;
    this.connectorRegistry = connectorRegistry;
  }

  public String getId() {
    return ds.getId();
  }

  /**
   * The returned CleanupTask has not run yet, and the caller must run it. When the connector
   * lookup or the job start fails, cleanup runs here before the exception is rethrown. After a
   * failed lookup the connector is null, so the reset step fails and that failure is logged.
   */
  public CleanupTask start(BlockingQueue<PipelineDocument> q) throws Exception {
    Connector connector = null;
    SamplingPipelineProcessor pp = new SamplingPipelineProcessor(q);
    try {
      persistDataSource();
      connector = getConnector();
      startJob(connector, pp);
    } catch (AddDataSourceException e) {
      // DS may have already existed? don't clean up, don't stop pipeline.
      throw e;
    } catch (InvalidConnectorException | JobStartException e) {
      new CleanupTask(pp, ds, connectorManager, connector).run();
      throw e;
    }
    return new CleanupTask(pp, ds, connectorManager, connector);
   }

  /**
   * For example, a limit of 500 becomes 100 and a null wait becomes 30000 ms. The 100 ms poll
   * means the deadline is passed by at most about one poll. The finally block cleans up even when
   * polling is interrupted. If start throws, stop stays null and start has already done any
   * cleanup.
   */
  public List<PipelineDocument> sample(@Nullable Integer limit, @Nullable Integer waitTimeSec) throws Exception {
    int sampleSize = normalizeLimit(limit);
    long maxWaitTimeMs = normalizeWait(waitTimeSec);
    // A SynchronousQueue has no capacity, so an offer succeeds only while this loop is polling.
    // After the loop ends, documents are dropped when their offers time out.
    BlockingQueue<PipelineDocument> q = new SynchronousQueue<>();
    List<PipelineDocument> docs = new ArrayList<>();
    CleanupTask stop = null;
    long startTime = System.currentTimeMillis();
    try {
      stop = start(q);
      long endTime = startTime + maxWaitTimeMs;
      logger.debug("Attempting to sample {} documents within ~ {} ms", sampleSize, maxWaitTimeMs);
      while (System.currentTimeMillis() < endTime) {
        PipelineDocument doc = q.poll(100, TimeUnit.MILLISECONDS);
        if (doc != null) {
          docs.add(doc);
          logger.debug("Current sample size: {}", docs.size());
          // Documents are added one at a time, so testing for equality is enough to stop at the
          // limit.
          if (docs.size() == sampleSize) {
            break;
          }
        }
      }
    }
    finally {
      if (stop != null) {
        stop.run();
      }
    }
    logger.info("Captured {} sample documents in {} ms", docs.size(), System.currentTimeMillis() - startTime);
    return docs;
  }

  private void persistDataSource() throws AddDataSourceException {
    // Any failure while adding becomes AddDataSourceException, which start rethrows without
    // cleanup.
    try { connectorManager.addDataSource(ds, true); }
    catch (Exception e) { throw new AddDataSourceException(String.format("Failed creating DataSource [%s]" , getId()), e); }
  }

  private Connector getConnector() throws InvalidConnectorException {
    Connector connector = connectorRegistry.get(ds.getConnector());
    if (connector == null) {
      throw new InvalidConnectorException(String.format("Unknown Connector %s", ds.getConnector()), null);
    }
    return connector;
  }

  private Map<String, Object> startJob(Connector connector, PipelineProcessor pp) throws JobStartException {
    try { return connectorManager.startJob(ds, connector, pp); }
    catch (Exception e) { throw new JobStartException("Failed to start DataSource sampling job", e); }
  }

  private static Integer normalizeLimit(Integer n) {
    return limit(n, DEFAULT_LIMIT, MIN_LIMIT, MAX_LIMIT);
  }

  private static long normalizeWait(Integer n) {
    return TimeUnit.SECONDS.toMillis(limit(n, DEFAULT_WAIT_TIME, MIN_WAIT_TIME, MAX_WAIT_TIME));
  }

  /**
   * A null value takes the default, and then the value is clamped into [min, max]. For example,
   * limit(0, 25, 1, 100) gives 1.
   */
  private static Integer limit(@Nullable Integer value, int def, int min, int max) {
    value = value == null ? def : value;
    return Math.max(min, Math.min(value, max));
  }

  private static class AddDataSourceException extends Exception {
    public AddDataSourceException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  private static class InvalidConnectorException extends Exception {
    public InvalidConnectorException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  public static class JobStartException extends Exception {
    public JobStartException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  /**
   * Once cleanup has closed this processor, isClosed stops further documents from being offered.
   */
  private static class SamplingPipelineProcessor extends AbstractPipelineProcessor {
    private final BlockingQueue<PipelineDocument> q;

    public SamplingPipelineProcessor(BlockingQueue<PipelineDocument> queue) {
      this.q = queue;
    }

    @Override
    protected void doProcess(PipelineDocument doc, Context ctx) throws Exception {
      if (!isClosed()) {
        // The offer waits up to 100 ms for a reader. The result is only logged, and false means
        // the document was dropped.
        logger.debug("Sample document offer result: {}", q.offer(doc,  100, TimeUnit.MILLISECONDS));
      }
    }
  }

  /**
   * Each step after finish runs in its own try, so a failing step does not stop the later ones
   * from running.
   */
  private static class CleanupTask implements Runnable {
    private final ConnectorManager connectorManager;
    private final DataSource ds;
    private final Connector connector;
    private final PipelineProcessor pipeline;

    public CleanupTask(PipelineProcessor pp, DataSource ds, ConnectorManager connectorManager, Connector connector) {
      this.pipeline = pp;
      this.ds = ds;
      this.connectorManager = connectorManager;
      this.connector = connector;
    }

    @Override
    public void run() {
      // Cleanup everything ::::  pipeline, job, connector db, and finally the DS
      pipeline.finish();
      try { pipeline.close(); } catch (Exception e) { logger.error("Problem closing pipeline", e); }
      // Stops the job for the temporary id and allows the wait time set by
      // CONNECTOR_JOB_STOP_WAIT_TIME_MS.
      try { connectorManager.stopJob(ds.getId(), false, CONNECTOR_JOB_STOP_WAIT_TIME_MS); } catch (Throwable t) { logger.error("Problem stopping DataSource sampling job", t); }
      // Resets the connector's stored data for the temporary id, so the next sample does not pick
      // up state from this run.
      try { connector.reset(ds.getId());} catch (Throwable t) { logger.error("Problem reseting connector db", t); }
      try { connectorManager.removeDataSource(ds.getId(), true); } catch (Throwable t) { logger.error("Problem removing DataSource", t); }
    }
  }
}
