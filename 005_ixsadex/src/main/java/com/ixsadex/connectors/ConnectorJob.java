/*
 * Runs one crawl for a single data source. init must be called before start. It sets the id to the
 * data source id, opens the source's ConnectorDb, and builds the pipeline context. It also
 * registers a finish listener that commits, closes the pipeline, records history and saves the
 * checkpoint, and it then starts the pipeline and loads the configured Fetcher. start loads the
 * last stored checkpoint and hands it to the fetcher, which reports progress through setCheckpoint
 * or updateCheckpoint; stop, abort and close set the state and pass the call on to the fetcher.
 */
package com.ixsadex.connectors;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.utils.RandomId;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorJob {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectorJob.class);

    protected String id;
    protected JobStatus status;
    protected PipelineProcessor pipeline;
    protected DataSource ds;
    protected Connector cc;
    protected boolean restricted;
    protected Fetcher fetcher;
    protected ConnectorDb db;
    protected DataSourceHistory history;
    /**
     * This object is also the lock for checkpoint updates. This class never reassigns it, so the
     * lock stays the same object for the life of the job.
     */
    protected Checkpoint currentCheckpoint = new Checkpoint(null);
    protected Checkpoint initialCheckpoint = null;
    /**
     * The finish listener stores the checkpoint only when this flag is set, so a job that never
     * reported progress leaves the stored checkpoint as it was.
     */
    protected boolean checkpointModified = false;
    /**
     * Set when the pipeline or the fetcher fails in init. start then returns without doing
     * anything, and the status already shows the failure.
     */
    protected boolean failedInit = false;
    protected Context ctx;
    protected ConnectorsCallback callback;
    protected String batchId;
    
    public void init(Connector cc, DataSource ds, PipelineProcessor pipeline, DataSourceHistory history) throws Exception {
        this.id = ds.getId();
        // A new random batch id for each init; it is passed into the pipeline context.
        this.batchId = RandomId.create();
        this.status = new JobStatus(id, ds.getId());
        
        if (pipeline == null) {
            throw new Exception("PipelineProcessor cannot be null here");
        }
        if (ds.getPipeline() == null) {
            throw new Exception("Data source property 'pipeline' is null! ds=" + ds.toString());
        }
        this.cc = cc;
        this.ds = ds;
        this.db = cc.getConnectorDb(ds.getId());
        // open the db unless it is already open
        if (this.db != null && !this.db.isOpen()) {
            try {
                this.db.open();
            } catch (Exception e) {
                LOG.error("Exception opening ConnectorDb for dsId=" + ds.getId() + ", disabling!", e);
                this.db = null;
            }
        }
        this.history = history;
        initialCheckpoint = new Checkpoint(null);
        callback = new ConnectorsCallback(id);
        this.ctx = DataSourceUtils.createContext(batchId, ds, callback);
        this.pipeline = pipeline;
        // The status is replaced here, and the finish listener is attached to this new object.
        status = new JobStatus(id, ds.getId()); // reset status
        
        status.addFinishListener(new JobStatus.FinishListener() {
            @Override public void finished() {
                if (ConnectorJob.this.pipeline != null) {
                    // commit_on_finish defaults to true. The commit document is skipped for
                    // aborted jobs, but the pipeline is closed in every case once a pipeline is
                    // set.
                    boolean commitOnFinish = ConnectorJob.this.ds.getBoolean("commit_on_finish", true);
                    if (commitOnFinish) {
                        // commit only if the job was not aborted
                        if (status.getState() != JobStatus.State.ABORTED) {
                            try {
                                ConnectorJob.this.pipeline.process(PipelineDocument.newCommit(), ctx);
                            } catch (Throwable t) {
                                LOG.warn("Exception during commit_on_finish", t);
                            }
                        }
                    }
                    try {
                        ConnectorJob.this.pipeline.close();
                    } catch (Exception e) {
                        LOG.warn("Exception when closing pipeline", e);
                    }
                }
                // History is recorded after the pipeline closes, so the stored status includes the
                // final pipeline stats.
                history.addHistory(getId(), getAllStatus());
                if (checkpointModified) {
                    storeCurrentCheckpoint();
                }
            }
        });
        
        try {
            // If the pipeline fails to start, the job is marked failed and the fetcher is never
            // loaded.
            pipeline.start(ctx);
        } catch (Throwable t) {
            String msg = "Error starting the pipeline";
            LOG.error(msg, t);
            status.failed(new Throwable(msg, t));
            failedInit = true;
            return;
        }
        
        // The fetcher class comes from the connector config, is loaded through the connector
        // loader, and is built by the injector. A null class name leaves the job without a
        // fetcher.
        String fetcherClass = cc.getConfig().getFetcherClass();
        if (fetcherClass != null) {
            try {
                Class<? extends Fetcher> clazz = (Class<? extends Fetcher>)Class.forName(fetcherClass, true, cc.getConfig().getConnectorLoader());
                fetcher = cc.getInjector().getInstance(clazz);
                fetcher.init(this);
            } catch (Throwable t) {
                String msg = "Could not initialize Fetcher " + fetcherClass;
                LOG.error(msg, t);
                status.failed(new Throwable(msg, t));
                failedInit = true;
            }
        }
    }
    
    public ConnectorDb getDb() {
        return db;
    }
    
    public Map<String, Object> getPipelineStats() {
        // Before init there is no callback, so an empty map is returned.
        if (callback == null) {
            return Collections.emptyMap();
        } else {
            return callback.getPipelineStats();
        }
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
     * Steps run in order: starting, pipeline start, checkpoint load, running, then fetcher start.
     * If the checkpoint load fails, the fetcher gets the empty checkpoint created in init.
     * Exceptions only mark the job failed; any other Throwable also marks it failed and is
     * rethrown as ConnectorException.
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
            initialCheckpoint = history.getCheckpoint(ds.getId());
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
    
    public void setCheckpoint(Map<String, Object> values) {
        synchronized (currentCheckpoint) {
            // Passes the whole map to setParams, whereas updateCheckpoint merges single pairs into
            // the existing params.
            currentCheckpoint.setParams(values);
            currentCheckpoint.setTime(System.currentTimeMillis());
            checkpointModified = true;
        }
    }
    
    public void updateCheckpoint(Object... values) {
        if (values == null || values.length < 2) {
            return;
        }
        synchronized (currentCheckpoint) {
            // only complete key/value pairs
            int cnt = (values.length >> 1) << 1;
            for (int i = 0; i < cnt; i += 2) {
                currentCheckpoint.getParams().put(String.valueOf(values[i]), values[i + 1]);
            }
            currentCheckpoint.setTime(System.currentTimeMillis());
            checkpointModified = true;
        }
    }
    
    public void storeCurrentCheckpoint() {
        try {
            // A failure is only logged, so finishing the job never fails because of checkpoint
            // storage.
            history.storeCheckpoint(ds.getId(), currentCheckpoint);
        } catch (Exception e) {
            LOG.warn("Could not store the current checkpoint.", e);
        }
    }
    
    // orderly stopping of the job
    public void stop() throws ConnectorException {
        status.setState(JobStatus.State.STOPPING);
        if (fetcher != null) {
           fetcher.stop();
        }
    }

    // abort the job
    public void abort() throws ConnectorException {
        status.setState(JobStatus.State.ABORTING);
        if (fetcher != null) {
           fetcher.abort();
        }
    }
    
    // terminate abruptly
    public void close() throws ConnectorException {
        if (fetcher != null) {
           // The job state is left unchanged; only the fetcher is aborted.
           fetcher.abort(); // no need for finishing if removing the job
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
    
    public Map<String, Object> getAllStatus() {
        Map<String, Object> sm = status.toMap();
        // some jobs may not use a pipeline ..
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
        // Calls getClass on pipeline and cc, so this needs a job that has been through init.
        return "ConnectorJob [id=" + id + ", status=" + status + ", pipeline=" + pipeline.getClass().getName() + ", ds=" + ds + ", cc=" + cc.getClass().getName() + ", restricted="
                + restricted + ", fetcher=" + (fetcher != null ? fetcher.getClass().getName() : "null") + "]";
    }
}
