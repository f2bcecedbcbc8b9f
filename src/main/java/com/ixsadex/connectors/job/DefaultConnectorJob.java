/*
 * Runs one crawl of a datasource. init wires in the connector, its ConnectorDb, a remote pipeline
 * context and a fetcher loaded by class name; start loads the last checkpoint from history and
 * hands it to the fetcher; documents then flow through process into the pipeline. Checkpoint
 * updates share one Checkpoint object and lock on it. When JobStatus reports that the job
 * finished, a listener sends a final commit, finishes and closes the pipeline, records history and
 * stores the checkpoint if it changed. init must run before start, because start relies on the
 * status, context and pipeline that init sets up.
 */
package com.ixsadex.connectors.job;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.index.PipelineStatsUtils;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.pipeline.PipelineUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectorJob implements ConnectorJob {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultConnectorJob.class);

  /**
   * Datasource ID, copied from the datasource in init and also settable through setId.
   */
  protected String id;
  protected JobStatus status;
  protected PipelineProcessor pipeline;
  protected DataSource ds;
  protected Connector cc;
  protected boolean restricted;
  protected Fetcher fetcher;
  protected ConnectorDb db;

  /**
   * This object is the monitor for both checkpoint update methods, so reassigning it would let
   * concurrent updates lock on different objects.
   */
  protected Checkpoint currentCheckpoint = new Checkpoint(null);
  protected Checkpoint initialCheckpoint = null;
  /**
   * Set by either update method and checked by the finish listener, which skips storing a
   * checkpoint that nothing changed.
   */
  protected boolean checkpointModified = false;
  /**
   * Set when init could not start the pipeline or the fetcher; start then returns at once.
   */
  protected boolean failedInit = false;

  protected Context ctx;
  protected ConnectorsCallback callback;
  /**
   * A new short alphanumeric ID is generated on each init and used for both the JobStatus and the
   * pipeline context.
   */
  protected String batchId;

  private ConnectorMetrics metrics;
  private ConnectorEvents events;
  /**
   * Null when the job is built with the one-argument constructor; every history use checks for
   * null, so such a job neither loads nor stores checkpoints nor records history.
   */
  private DataSourceHistory history;

  /**
   * A job that keeps no history and no checkpoints, as a standalone crawl runs it.
   */
  public DefaultConnectorJob(PipelineProcessor pipeline) {
    this(pipeline, null);
  }

  /**
   * The injector supplies both the processor and the history store through this constructor.
   */
  @Inject
  public DefaultConnectorJob(PipelineProcessor pipeline, DataSourceHistory history) {
    this.pipeline = pipeline;
    this.history = history;
  }

  /**
   * A non-null pipeline argument replaces the injected processor; otherwise the injected one is
   * kept.
   */
  public void init(Connector cc, DataSource ds, PipelineProcessor pipeline) throws Exception {

    this.id = ds.getId();

    if (pipeline != null) {
      this.pipeline = pipeline;
      LOG.info("Using a different PipelineProcessor: {}, {}", pipeline.getClass().getName(), pipeline.toString());
    }
    // Metrics and events come from whichever processor is in effect, so the replacement above has
    // to happen first.
    this.metrics = this.pipeline.getMetrics();
    this.events = this.pipeline.getEvents();
    this.events.setDataSourceId(id);

    this.batchId = UUIDUtils.shortAlphanumeric();

    // A missing pipeline aborts init with an exception before the connector, database or status
    // are set.
    if (ds.getPipeline() == null) {
      throw new Exception("Data source property 'pipeline' is null! ds=" + ds.toString());
    }

    this.cc = cc;
    this.ds = ds;

    db = cc.getConnectorDb(ds.getId());
    // A database that fails to open is set to null and the job continues without it; a database
    // that is already open, or a null one from the connector, is accepted as is.
    if (db != null && !db.isOpen()) {
      try {
        db.open();
      } catch (Exception e) {
        LOG.error("Exception opening ConnectorDb for dsId=" + ds.getId() + ", disabling!", e);
        db = null;
      }
    }

    this.history = history;
    // Reset to an empty checkpoint; start replaces it with the stored one when history is
    // available.
    initialCheckpoint = new Checkpoint(null);

    ctx = PipelineUtils.getRemotePipelineContext(batchId, ds);
    LOG.debug("Created remote pipeline context");

    status = new JobStatus(this.batchId, ds.getId());
    // The steps in this listener are ordered so that the commit document reaches the pipeline
    // before the pipeline is finished and closed.
    status.addFinishListener(new JobStatus.FinishListener() {
      @Override
      public void finished() {
        if (DefaultConnectorJob.this.pipeline != null) {
          // send a final commit unless the job was aborted
          boolean commitOnFinish = DefaultConnectorJob.this.ds.getBoolean("commit_on_finish", true);
          // Only the ABORTED state suppresses the commit; any other final state, including a
          // failed run, still sends it.
          if (commitOnFinish && status.getState() != JobStatus.State.ABORTED) {
            try {
              process(PipelineDocument.newCommit());
            } catch (Throwable t) {
              LOG.warn("Exception during commit_on_finish", t);
            }
          }
          try {
            DefaultConnectorJob.this.pipeline.finish();
            DefaultConnectorJob.this.pipeline.close();
          } catch (Exception e) {
            LOG.warn("Exception when closing pipeline", e);
          }
        }
        if (DefaultConnectorJob.this.history != null) {
          DefaultConnectorJob.this.history.addHistory(DefaultConnectorJob.this.getId(), getAllStatus());
        }
        // The checkpoint is stored after the history entry, and only if it was changed during the
        // run.
        if (checkpointModified) {
          storeCurrentCheckpoint();
        }
      }
    });

    try {
      // start the pipeline
      this.pipeline.start(ctx);
    } catch (Throwable t) {
      // A pipeline start failure marks the job failed and returns without throwing and without
      // creating a fetcher, and failedInit makes a later start do nothing.
      String msg = "Error starting the pipeline";
      LOG.error(msg, t);
      status.failed(new Throwable(msg, t));
      failedInit = true;
      return;
    }

    // create a fetcher and init it
    String fetcherClass = cc.getConfig().getFetcherClass();
    // With no fetcher class configured the job has no fetcher, and start then only marks the job
    // running.
    if (fetcherClass != null) {
      try {
        Class<? extends Fetcher> clazz = (Class<? extends Fetcher>) Class.forName(fetcherClass, true,
            cc.getConnectorLoader() != null ? cc.getConnectorLoader() : Thread.currentThread().getContextClassLoader());
        // The instance comes from the connector's injector, and init receives this job so the
        // fetcher can reach it.
        fetcher = cc.getInjector().getInstance(clazz);
        fetcher.init(this);
      } catch (Throwable t) {
        String msg = "Could not initialize Fetcher " + fetcherClass;
        LOG.error(msg, t);
        status.failed(new Throwable(msg, t));
        failedInit = true;
        // Unlike a pipeline start failure, a fetcher failure is rethrown to the caller after the
        // status is marked failed.
        throw t;
      }
    }
  }

  public ConnectorDb getDb() {
    return db;
  }

  public Map<String, Object> getPipelineStats() {
    return buildPipelineStats();
  }

  public Connector getConnector() {
    return cc;
  }

  public boolean getRestricted() {
    return restricted;
  }

  public void setRestricted(boolean restricted) {
    this.restricted = restricted;
  }

  /**
   * Does nothing if init failed; otherwise it starts the pipeline with the context from init,
   * loads the stored checkpoint and starts the fetcher from it.
   */
  public void start() throws ConnectorException {
    if (failedInit) {
      return;
    }
    status.starting();
    try {
      pipeline.start(ctx);
    } catch (Exception e) {
      status.failed(new Exception("Can't start the pipeline", e));
      return;
    }

    try {
      // With no history, or when loading throws, the empty checkpoint from init is kept and handed
      // to the fetcher.
      initialCheckpoint = history != null ? history.getCheckpoint(ds.getId()) : initialCheckpoint;
    } catch (Exception e) {
      LOG.warn("Could not retrieve the last checkpoint.", e);
    }

    // Start the fetcher
    try {
      status.running();
      if (fetcher != null) {
        fetcher.start(initialCheckpoint);
      }
    } catch (Exception e) {
      status.failed(e);
    } catch (Throwable t) {
      status.failed(t);
      throw new ConnectorException(t);
    }
  }

  /**
   * Replaces the whole parameter map and stamps the current time while holding the checkpoint's
   * lock.
   */
  public void setCheckpoint(Map<String, Object> values) {
    synchronized (currentCheckpoint) {
      currentCheckpoint.setParams(values);
      currentCheckpoint.setTime(System.currentTimeMillis());
      checkpointModified = true;
    }
  }

  /**
   * Treats the arguments as alternating keys and values merged into the existing params; keys pass
   * through String.valueOf, so a null key is stored as "null".
   */
  public void updateCheckpoint(Object... values) {
    // Fewer than two values cannot form a pair, so nothing changes and checkpointModified keeps
    // its value.
    if (values == null || values.length < 2) {
      return;
    }
    synchronized (currentCheckpoint) {
      // only complete key/value pairs are used
      int cnt = (values.length >> 1) << 1;
      for (int i = 0; i < cnt; i += 2) {
        currentCheckpoint.getParams().put(String.valueOf(values[i]), values[i + 1]);
      }
      currentCheckpoint.setTime(System.currentTimeMillis());
      checkpointModified = true;
    }
  }

  /**
   * Without history there is nowhere to store the checkpoint; storage failures are logged, not
   * thrown.
   */
  public void storeCurrentCheckpoint() {
    if (history == null) {
      return;
    }
    try {
      history.storeCheckpoint(ds.getId(), currentCheckpoint);
    } catch (Exception e) {
      LOG.warn("Could not store the current checkpoint.", e);
    }
  }

  /**
   * Stop and abort only set the status and forward the call to the fetcher; with no fetcher, only
   * the status changes.
   */
  public void stop() throws ConnectorException {
    this.status.setState(JobStatus.State.STOPPING);
    if (fetcher != null) {
      fetcher.stop();
    }
  }

  public void abort() throws ConnectorException {
    this.status.setState(JobStatus.State.ABORTING);
    if (fetcher != null) {
      fetcher.abort();
    }
  }

  /**
   * close aborts the fetcher rather than stopping it, and leaves the status untouched.
   */
  public void close() throws ConnectorException {
    if (fetcher != null) {
      fetcher.abort();
    }
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  @Override
  public JobStatus getJobStatus() {
    return status;
  }

  /**
   * Merges the status map with pipeline stage stats under the key pipeline; the finish listener
   * records this combined map in history.
   */
  public Map<String, Object> getAllStatus() {
    Map<String, Object> sm = status.toMap();
    sm.put("pipeline", getPipelineStats());

    return sm;
  }

  public PipelineProcessor getPipeline() {
    return pipeline;
  }

  public Context getPipelineContext() {
    return ctx;
  }

  @Override
  public DataSource getDataSource() {
    return ds;
  }

  @Override
  public String toString() {
    return "ConnectorJob [id=" + id + ", status=" + status + ", pipeline=" + pipeline.getClass().getName()
        + ", ds=" + ds + ", cc=" + cc.getClass().getName()
        + ", restricted=" + restricted + ", fetcher=" + ((fetcher != null) ? fetcher.getClass().getName() : "null") + "]";
  }

  public Map<String, Object> buildPipelineStats() {
    Set<String> registryStages = metrics.getPipelineStages();
    List<String> allStages = new LinkedList<>();
    for (String stage : registryStages) {
      String name;
      // Registry names may carry a stage. prefix, which is stripped by cutting its 6 characters:
      // stage.parse becomes parse, while names without the prefix pass through unchanged.
      if (stage.startsWith("stage.")) {
        name = stage.substring(6);
      } else {
        name = stage;
      }
      allStages.add(name);
    }

    LOG.debug("Pipeline Stages: \n{}", allStages);
    return PipelineStatsUtils.extractPipelineStats(
        metrics.getRegistry(), allStages, events.getEvents());
  }

  public ConnectorMetrics getMetrics() {
    return metrics;
  }

  public ConnectorEvents getEvents() {
    return events;
  }

  @Override
  public void process(PipelineDocument document) throws Exception {
    // Every document, including the final commit from the finish listener, goes through the one
    // pipeline with the context created in init.
    pipeline.process(document, ctx);
    LOG.debug("Document processed by ConnectorJob");
  }

  public Checkpoint getCurrentCheckpoint() {
    return currentCheckpoint;
  }
}
