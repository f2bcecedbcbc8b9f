/*
 * Runs one data source's crawl. init takes the pipeline, metrics and events, opens the optional
 * ConnectorDb, builds a remote or embedded pipeline context and loads an optional Fetcher. start
 * then loads the stored checkpoint and passes it to the fetcher. Documents go through process into
 * the pipeline with the shared context, and checkpoint edits are made under a lock on
 * currentCheckpoint. When the JobStatus finishes, a listener commits, finishes and closes the
 * pipeline, records the run in DataSourceHistory and saves a modified checkpoint. init must run
 * before start.
 */
package com.ixsadex.connectors.job;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.Pipeline;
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
import com.ixsadex.connectors.pipeline.ApolloPipelineWrapper;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.pipeline.PipelineUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectorJob implements ConnectorJob {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultConnectorJob.class);



    protected String id;
    protected JobStatus status;
    protected PipelineProcessor pipeline;
    protected DataSource ds;
    protected Connector cc;
    protected boolean restricted;
    protected Fetcher fetcher;
    protected ConnectorDb db;


    /**
     * Also the monitor for setCheckpoint and updateCheckpoint, so this field must keep referring
     * to the same object; those methods change its contents, never the reference.
     */
    protected Checkpoint currentCheckpoint = new Checkpoint(null);
    protected Checkpoint initialCheckpoint = null;
    /**
     * Set only by setCheckpoint and updateCheckpoint; the finish listener saves the checkpoint
     * only when it is true.
     */
    protected boolean checkpointModified = false;

    /**
     * Set when the pipeline or the Fetcher fails to start in init; start then returns at once
     * without touching the status.
     */
    protected boolean failedInit = false;
    protected Context ctx;

    protected ConnectorsCallback callback;
    protected String batchId;

    private ConnectorMetrics metrics;

    private ConnectorEvents events;
    private DataSourceHistory history;

    /**
     * The injected pipeline is the default; init may replace it before anything reads it.
     */
    @Inject
    public DefaultConnectorJob(PipelineProcessor pipeline, DataSourceHistory history) {
        this.pipeline = pipeline;
        this.history = history;
    }

    public void init(final Connector cc, final DataSource ds, final PipelineProcessor pipeline) throws Exception {

        this.id = ds.getId();
        if (pipeline != null) {
            this.pipeline = pipeline;
            LOG.info("Using a different PipelineProcessor: {}, {}", pipeline.getClass().getName(), pipeline.toString());
        }

        // Read after the optional override, so metrics and events belong to the pipeline that will
        // actually run.
        this.metrics = this.pipeline.getMetrics();
        this.events = this.pipeline.getEvents();
        this.events.setDataSourceId(id);

        // A new batch id on each init; the pipeline context and the JobStatus both carry it.
        this.batchId = UUIDUtils.shortAlphanumeric();

        if (ds.getPipeline() == null) {
            throw new Exception("Data source property 'pipeline' is null! ds=" + ds.toString());
        }

        this.cc = cc;
        this.ds = ds;

        // A database that fails to open is dropped to null rather than failing the job, so getDb
        // may return null.
        this.db = cc.getConnectorDb(ds.getId());
        if (db != null && !db.isOpen()) {
            try {
                db.open();
            } catch (Exception e) {
                LOG.error("Exception opening ConnectorDb for dsId=" + ds.getId() + ", disabling!", e);
                db = null;
            }
        }
        this.history = history;
        // Placeholder until start loads the stored checkpoint.
        this.initialCheckpoint = new Checkpoint(null);

        // Only the embedded context gets a ConnectorsCallback tied to this job's id, metrics and
        // events.
        if(this.pipeline.isRemotePipelineEnabled()) {
            this.ctx = PipelineUtils.getRemotePipelineContext(batchId, ds);
            LOG.debug("Created remote pipeline context");
        } else {
            this.ctx = PipelineUtils.getEmbeddedPipelineContext(batchId, ds,
                    new ConnectorsCallback(this.id, metrics, events));
            LOG.debug("Created not remote pipeline context");
        }

        this.status = new JobStatus(batchId, ds.getId());
        this.status.addFinishListener(new JobStatus.FinishListener() {
            @Override
            public void finished() {
                if (DefaultConnectorJob.this.pipeline != null) {
                    // commit_on_finish defaults to true; no commit is sent after an abort, but the
                    // pipeline is still finished and closed.
                    boolean commitOnFinish = ds.getBoolean("commit_on_finish", true);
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
                //after everything has finished, add results to local history
                history.addHistory(getId(), getAllStatus());
                //also store the checkpoint, if modified
                if (checkpointModified) {
                    storeCurrentCheckpoint();
                }

            }
        });
        // A pipeline start failure is not thrown: init returns normally with the status failed and
        // failedInit set.
        try {
            this.pipeline.start(ctx);
        } catch (Throwable t) {
            String msg = "Error starting the pipeline";
            LOG.error(msg, t);
            this.status.failed(new Throwable(msg, t));
            failedInit = true;
            return;
        }

        // initialize Fetcher, if defined
        String fetcherClass = cc.getConfig().getFetcherClass();
        if (fetcherClass != null) {
            try {
                // Loaded through the connector's class loader and built by its injector; unlike a
                // pipeline failure, a failure here is rethrown to the caller.
                Class<? extends Fetcher> clazz = (Class<? extends Fetcher>)Class.forName(fetcherClass, true, cc.getConnectorLoader());
                fetcher = cc.getInjector().getInstance(clazz);
                fetcher.init(this);
            } catch (Throwable t) {
                String msg = "Could not initialize Fetcher " + fetcherClass;
                LOG.error(msg, t);
                this.status.failed(new Throwable(msg, t));
                failedInit = true;
                throw t;
            }
        }
    }

    public ConnectorDb getDb() {
        return db;
    }

    public Map<String,Object> getPipelineStats() {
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


    public void start() throws ConnectorException {
        if (failedInit) {
            return;
        }

        status.starting();

        try {
            // Starts the pipeline again with the same context that init started it with; a failure
            // here marks the status failed and returns without loading the checkpoint.
            pipeline.start(ctx);
        }
        catch (Exception e){
            status.failed(new Exception("Can't start the pipeline", e));
            return;
        }

        try {
            // set up the checkpoint
            this.initialCheckpoint = history.getCheckpoint(ds.getId());
        } catch (Exception e) {
            LOG.warn("Could not retrieve the last checkpoint.", e);
        }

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
     * Replaces all params, unlike updateCheckpoint, which merges into them.
     */
    public void setCheckpoint(Map<String, Object> values) {
        synchronized (currentCheckpoint) {
            currentCheckpoint.setParams(values);
            currentCheckpoint.setTime(System.currentTimeMillis());
            checkpointModified = true;
        }
    }

    /**
     * Fewer than two values does nothing. For example ("a", 1, "b") gives cnt = (3 >> 1) << 1 = 2,
     * so only a=1 is stored.
     */
    public void updateCheckpoint(Object... values) {
        if (values == null || values.length < 2) {
            return;
        }
        synchronized (currentCheckpoint){
            // values are key/value pairs; a trailing unpaired key is ignored
            for (int i = 0, cnt = (values.length >> 1 << 1); i < cnt; i+=2) {
                // Keys go through String.valueOf, so a null key is stored as "null".
                currentCheckpoint.getParams().put(String.valueOf(values[i]), values[i+1]);
            }
            currentCheckpoint.setTime(System.currentTimeMillis());
            checkpointModified = true;
        }
    }

    /**
     * Stores the current checkpoint for this data source.
     */
    public void storeCurrentCheckpoint() {
        // Failures are only logged; the checkpoint is not marked as still unsaved.
        try {
            history.storeCheckpoint(ds.getId(), this.currentCheckpoint);
        } catch (Exception e) {
            LOG.warn("Could not store the current checkpoint.", e);
        }
    }

    @Override
    public void stop() throws ConnectorException {
        // Only the state and the fetcher are touched here; the pipeline is torn down by the finish
        // listener.
        status.setState(JobStatus.State.STOPPING);

        if (fetcher != null) {
            fetcher.stop();
        }
    }

    @Override
    public void abort() throws ConnectorException {
        status.setState(JobStatus.State.ABORTING);

        if (fetcher != null) {
            fetcher.abort();
        }
    }

    /**
     * Aborts the fetcher without setting a state, unlike abort.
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

    public JobStatus getJobStatus() {
        return status;
    }

    /**
     * The status map plus a "pipeline" entry holding the stats from buildPipelineStats.
     */
    public Map<String,Object> getAllStatus() {
        Map<String,Object> sm = status.toMap();
        sm.put("pipeline", getPipelineStats());
        return sm;
    }

    public PipelineProcessor getPipeline() {
        return pipeline;
    }

    public Context getPipelineContext() {
        return ctx;
    }

    public DataSource getDataSource() {
        return ds;
    }

    @Override
    public String toString() {
        return "ConnectorJob [id=" + id + ", status=" + status + ", pipeline="
                + pipeline.getClass().getName() + ", ds=" + ds + ", cc="
                + cc.getClass().getName() + ", restricted=" + restricted
                + ", fetcher="
                + (fetcher != null ? fetcher.getClass().getName() : "null")
                + "]";
    }

    /**
     * Lists registry stages, with any "stage." prefix removed, in the set's iteration order until
     * one appears in the pipeline's own stage list, then appends that list. Registry
     * {"stage.fetch", "parse"} with stages ["parse", "index"] gives ["fetch", "parse", "index"].
     */
    public Map<String, Object> buildPipelineStats() {
        Set<String> registryStages = this.metrics.getPipelineStages();
        Pipeline<PipelineDocument> usedPipeline = null;
        // Only an ApolloPipelineWrapper exposes its pipeline; otherwise stages is empty and every
        // registry stage is listed.
        if(this.pipeline instanceof  ApolloPipelineWrapper) {
            usedPipeline = ((ApolloPipelineWrapper) this.pipeline).getPipelineUsed();
        }
        List<String> stages = usedPipeline == null ? Collections.<String>emptyList() : PipelineStatsUtils.getPipelineStagesForStats(usedPipeline, null);
        List<String> allStages = new LinkedList<>();
        for (String stage : registryStages) {
            String name;
            if (stage.startsWith("stage.")) {
                name = stage.substring(6);
            } else {
                name = stage;
            }
            if (stages.contains(name)) {
                break;
            }
            allStages.add(name);
        }
        allStages.addAll(stages);
        LOG.debug("Pipeline Stages: \n{}", allStages);
        return PipelineStatsUtils.extractPipelineStats(this.metrics.getRegistry(), allStages, events.getEvents());
    }

    public ConnectorMetrics getMetrics(){
        return this.metrics;
    }
    public ConnectorEvents getEvents(){
        return this.events;
    }

    @Override
    public void process(PipelineDocument document) throws Exception {
        this.pipeline.process(document, this.ctx);
        LOG.debug("Document processed by ConnectorJob");
    }

    public Checkpoint getCurrentCheckpoint() {
        return this.currentCheckpoint;
    }


}
