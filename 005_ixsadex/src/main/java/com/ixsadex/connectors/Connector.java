/*
 * Runs crawl jobs for one connector. startJob looks up a data source and checks that no job under
 * the same id is still active and that its collection is not closing. It then builds a
 * ConnectorJob through the injector and runs it on a daemon RunnableJob thread held by the
 * JobManager. Each data source gets a ConnectorDb that is built on first use and kept in a
 * ten-entry LRU cache; it is closed when evicted, when the source is reset, or at shutdown.
 * Closing is tracked both globally and per collection, and close() uses both to stop new jobs
 * while it aborts and removes the existing ones.
 */
package com.ixsadex.connectors;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.ixsadex.common.models.ConnectorConfig;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.resource.ResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * So basic functionality of a crawler is:
 *
 * - Load document/DataSource information.
 * - Call Fetcher to do actual grawling.
 * - Send documnet to pipeline.
 * - Keep up with processing history.
 */
public class Connector {
    private static transient Logger LOG = LoggerFactory.getLogger(Connector.class);

    /**
     * Must be set through setConfig before any database is built, because createConnectorDb reads
     * the db settings and the class loader from it.
     */
    protected ConnectorConfig config;
    
    @Inject
    protected DataSourceHistory history;
    @Inject
    protected DataSourceManager dsMgr;
    @Inject
    protected Injector injector;
    
    /**
     * Jobs are looked up by id, and ConnectorJob.init sets that id to the data source id, so a
     * data source id can be passed wherever a job id is expected.
     */
    protected JobManager jobMgr = new JobManager();
    
    protected ResourceManager resourceMgr = null;
    
    /**
     * Maps a collection name to its closing flag. isClosing reads this map, and the volatile
     * closingAll flag, without taking the Connector lock.
     */
    protected Map<String, Boolean> closingCollection = Collections.synchronizedMap(new HashMap<String, Boolean>());
    protected volatile boolean closingAll = false;
    
    protected DataSourceTypeValidator dstValidator = new DataSourceTypeValidator();

    /**
     * Default ConnectorDb class for data sources that do not name their own. If it is null and
     * there is no override, no database is built.
     */
    protected Class<? extends ConnectorDb> dbClass;
    /**
     * Instantiated through the injector once for each startJob call.
     */
    protected Class<? extends ConnectorJob> jobClass;

    protected PipelineProcessor pipeline;
    
    // evicted databases are closed
    protected LRUMap dbCache = new LRUMap(10) {
        // LRUMap calls this when a put would go past 10 entries. Once the parent agrees to evict,
        // the evicted database is closed. A failed close is only logged, so the put still
        // completes.
        protected boolean removeLRU(AbstractLinkedMap.LinkEntry entry) {
            boolean res = super.removeLRU(entry);
            if (res) {
                 ConnectorDb db = (ConnectorDb)entry.getValue();
                 try {
                    db.close();
                 } catch (Exception e) {
                     LOG.warn("Could not close database dsId=" + entry.getKey(), e);
                 }
            }
            return res;
        }      
    };

    @Inject
    public Connector() {
    }

    public void init() {
    }
    
    public Injector getInjector() {
        return injector;
    }
    
    public  PipelineProcessor getPipeline() {
        return pipeline;
    }
    
    public void setConfig(ConnectorConfig config) {
        this.config = config;
    }
    
    public ConnectorConfig getConfig() {
        return config;
    }

    /**
     * The lookup and the creation run under the cache lock, so two threads asking for the same
     * dsId build only one database. A null result is not cached, so the next call tries to build
     * it again.
     */
    public ConnectorDb getConnectorDb(String dsId) {
        synchronized (dbCache) {
            ConnectorDb db = (ConnectorDb)dbCache.get(dsId);
            if (db != null) {
                return db;
            }
            db = createConnectorDb(dsId);
            if (db != null) {
                dbCache.put(dsId, db);
            }
            return db;
        }
    }

    /**
     * Chooses the database class and its parameters. Without a "db" property on the data source,
     * dbClass is used with config.getDbConfig() as it is. With one, its entries override the
     * config's, and a "type" entry names a class loaded through the connector loader. For example,
     * config {path=a} merged with data source {type=X, path=b} gives params {path=b, type=X} and
     * class X.
     */
    protected ConnectorDb createConnectorDb(String dsId) {
        // get ds properties first, check for db class override
        DataSource ds = null;
        try {
            // If the lookup fails, ds stays null and the defaults are used.
            ds = dsMgr != null ? dsMgr.getDataSource(dsId) : null;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The data source's settings are merged into a copy of the map returned by getDbConfig, so
        // keys from one data source do not show up for the next one built from the same config.
        Map<String, Object> params = config.getDbConfig();
        Class<? extends ConnectorDb> clz = dbClass;
        if (ds != null && ds.getProperty("db") != null) {
            // merge db properties
            params = new HashMap<String, Object>(params);
            params.putAll((Map)ds.getProperty("db"));
            String dbClz = (String)params.get("type");
            if (dbClz != null) {
                try {
                    clz = (Class<? extends ConnectorDb>)Class.forName(dbClz, true, config.getConnectorLoader());
                } catch (Throwable t) {
                    LOG.warn("ConnectorDb class configuration error, using default noop DB, config=" + getConfig(), t);
                    // If the named class cannot be loaded, the default class is used, so a bad
                    // "type" setting does not disable the database.
                    clz = dbClass;
                }
            }
        }
        if (clz == null) {
            return null;
        }
        ConnectorDb db = null;
        try {
            // If instantiation fails, null is returned, so the data source runs without a database
            // instead of failing.
            db = injector.getInstance(clz);
        } catch (Throwable e) {
            LOG.warn("ConnectorDb " + clz.getName() + " cannot be instantiated", e);
            return null;
        }
        // init gets the merged params, not the raw config map.
        db.init(this, config, dsId, params);
        return db;
    }
    
    protected void registerDataSourceType(String type, DataSourceType dsType) {
        dstValidator.registerDataSourceType(type, dsType);
    }

    /**
     * Get registered datasource types
     */
    public Map<String, DataSourceType> getDataSourceTypes() {
        return dstValidator.getDataSourceTypes();
    }

    /**
     * Set which data source types are enabled using comma-separate string.
     *
     * @param list csv list of ds types
     */
    public void setEnabledDataSourceTypes(String list) {
        dstValidator.setEnabledTypes(list);
    }

    /**
     * Set rstricted data source types using comma-separate string.
     *
     * @param list csv list of ds types
     */
    public void setRestrictedDataSourceTypes(String list) {
        dstValidator.setRestrictedTypes(list);
    }

    public Set<String> getEnabledDataSourceTypes() {
        return dstValidator.getEnabledTypes();
    }

    public Set<String> getRestrictedDataSourceTypes() {
        return dstValidator.getRestrictedTypes();
    }

    public DataSource validate(DataSource ds) throws DataSourceValidationException {
        return dstValidator.validate(ds);
    }

    public boolean isClosing(String collection) {
        // A null collection asks only about the global flag. Any named collection counts as
        // closing while the global flag is set.
        if (collection == null) { // check global status
            return closingAll;
        }
        if (closingAll || (closingCollection.containsKey(collection) && closingCollection.get(collection))) {
            return true;
        }
        return false;
    }

    public void setClosing(String collection, boolean value) {
        if (collection == null) {
            closingAll = value;
            // Clearing the global flag also drops every per-collection flag. Setting one
            // collection to false stores false instead of removing the entry.
            if (!closingAll) {
                closingCollection.clear();
            }
        } else {
            closingCollection.put(collection, value);
        }
    }

    public synchronized void close() throws Exception {
        // Marking everything closing first makes assureNotClosing reject startJob calls. Because
        // both methods are synchronized, no job can start between this point and the removal pass.
        setClosing(null, true);
        LOG.info("Shutting down crawler controller " + this.getClass().getCanonicalName() + " with " + jobMgr.getJobStates().size() + " jobStates");
       
        // close all jobs
        close(null, false);
        jobMgr.shutdown();
        
        // Runs after jobMgr.shutdown, so jobs are no longer using the databases when they are
        // closed.
        closeDbCache();
    }

    protected void closeDbCache() {
        for (ConnectorDb db : (Collection<ConnectorDb>)dbCache.values()) {
            try {
                db.close();
            } catch (Exception e) {
                LOG.warn("Could not close database, ignoring", e);
            }
        }
    }

    /**
     * Collects the ids of every job in the collection, or of all jobs when collection is null. In
     * a dry run, any running job makes it throw JobStateException listing the running ids;
     * otherwise the dry run returns all matched ids. In a real run, if any matched job is running,
     * every matched job is aborted; then all matched jobs are removed and an empty list is
     * returned.
     */
    public synchronized List<String> close(String collection, boolean dryRun) throws Exception {
        List<String> runningJobs = new ArrayList<String>();
        List<String> ids = new ArrayList<String>();
        
        for (ConnectorJob s : jobMgr.getJobStates()) {
            if (collection != null) { // restrict to collection
                // Jobs are matched by their data source's collection.
                if (!collection.equals(s.getDataSource().getCollection())) {
                    continue;
                }
            }
            if (s.getJobStatus().isRunning()) {
                runningJobs.add(s.getId());
            }
            ids.add(s.getId());
        }
        
        if (!runningJobs.isEmpty()) {
            if (dryRun) {
                throw new JobStateException(runningJobs);
            } else {
                for (String id : ids) {
                    abortJob(id);
                }
            }
        }

        if (dryRun) {
            return ids;
        }
        
        // remove even non-running jobs for the collection
        for (String id : ids) {
            removeJob(id);
        }
        
        LOG.info("Closed resources of " + this.getClass().getCanonicalName() + (collection!=null ? (" for collection " + collection + ", ") : " for all collections, ") + ids.size() + " states.");
        
        return Collections.emptyList();
    }

    public synchronized void reset(String dsId) throws Exception {
        // drop the connector db
        ConnectorDb db = getConnectorDb(dsId);
        if (db != null) {
            // The entry is removed from the cache before close, so it cannot be evicted and closed
            // a second time, and a later call builds a fresh database.
            dbCache.remove(dsId);
            db.close();
            db.dropDb();
        }
        // remove the stored checkpoint
        history.removeCheckpoint(dsId);
    }
    
    public void resetAll(String collection) throws Exception {
        
        List<DataSource> dss = dsMgr.getDataSources();
        for (DataSource ds : dss) {
            // Only data sources whose connector name matches this connector's config name are
            // reset.
            if (!ds.getConnector().equals(getConfig().getName())) continue;
            if ((collection == null) || (collection != null && collection.equals(ds.getCollection()))) {
                reset(ds.getId());
            }
        }
    }
    
    /**
     * The thread is a daemon, so a job still running does not keep the JVM alive. Its name holds
     * the job class and id.
     */
    public static class RunnableJob extends Thread {
        private ConnectorJob job;
        public RunnableJob(ConnectorJob job) {
            this.job = job;
            setName(job.getClass().getName() + ", id=" + job.getId());
            setDaemon(true);
        }
        public void run() {
            LOG.debug("run job " + job.getId());
            try {
                // start already marks the job failed for ordinary exceptions. A ConnectorException
                // only reaches here when start wraps a Throwable, and the status is marked failed
                // again.
                job.start();
            } catch (ConnectorException e) {
                LOG.error("Exception on startJob", e);
                job.getJobStatus().failed(e);
            }
        }
        public ConnectorJob getJob() {
            return job;
        }
        /**
         * Interrupting the thread also aborts the job if its status still reports running, so an
         * interrupt stops the fetcher and not just the thread.
         */
        public void interrupt() {
            super.interrupt();
            try {
                if (job.getJobStatus().isRunning()) {
                    job.abort();
                }
            } catch (ConnectorException e) {
                LOG.warn("Exception aborting job id=" + job.getId(), e);
            }
        }
    }

    /**
     * Start a job for the given data source id.
     *
     * @param dsId
     * @return job id
     * @throws Exception                   In case attached job throws an exception
     */
    @VisibleForTesting
    public String startJob(String dsId) throws Exception {
        return startJob(dsId, pipeline);
    }

    /**
     * Checks run in order: the data source must exist, any earlier job under the same id must not
     * be in an active state, and the collection must not be closing. A null pipeline falls back to
     * the connector's own pipeline. The returned id is the data source id.
     */
    public synchronized String startJob(String dsId, @Nullable PipelineProcessor otherPipeline) throws Exception {
        DataSource ds = dsMgr.getDataSource(dsId);
        if (ds == null) {
            throw new Exception("DataSource id=" + dsId + " not found.");
        }
        
        ConnectorJob job = jobMgr.get(dsId);
        if (job != null) {
            assureJobNotRunning(job);
        }
        assureNotClosing(ds.getCollection());
        
        if (otherPipeline == null) {
            otherPipeline = pipeline;
        }
        job = createConnectorJob(ds, otherPipeline);
        RunnableJob rj = new RunnableJob(job);
        jobMgr.add(rj);
        rj.start();
        return job.getId();
    }
    
    protected ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor otherPipeline) throws Exception {
        ConnectorJob job = injector.getInstance(jobClass);
        job.init(this, ds, otherPipeline, history);
        // propagate restricted flag
        job.setRestricted(dstValidator.getRestrictedTypes().contains(ds.getType()));
        return job;
    }

    /**
     * Throws JobStateException while the job is in an active state. Otherwise closing the job
     * aborts its fetcher, and the result of jobMgr.delete is returned.
     */
    public synchronized boolean removeJob(String id) throws ConnectorException {
        ConnectorJob jobState = jobMgr.get(id);
        if (jobState != null) {
            assureJobNotRunning(jobState);
            jobState.close();
        }
        return jobMgr.delete(id);
    }

    public List<JobStatus> listJobs() throws Exception {
        List<JobStatus> res = new ArrayList<JobStatus>();
        for (ConnectorJob job : jobMgr.getJobStates()) {
            res.add(job.getJobStatus());
        }
        return res;
    }

    public synchronized void stopJob(String id) throws Exception {
        ConnectorJob job = jobMgr.get(id);
        if (job != null) {
            // An unknown id, or a job that is not running, is ignored without an error.
            if (jobIsActive(job.getId())) {
                job.stop();
            }
        }
    }
    
    /**
     * Aborts the job if it is active, then interrupts its thread. RunnableJob.interrupt aborts
     * again only if the status still reports running.
     */
    public synchronized void abortJob(String id) throws Exception {
        ConnectorJob job = jobMgr.get(id);
        if (job != null) {
            if (jobIsActive(job.getId())) {
                job.abort();
            }
        }
        Thread t = jobMgr.getRunnableJob(id);
        t.interrupt();
    }

    public JobStatus getJobStatus(String id) throws Exception {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) {
            return null;
        }
        return state.getJobStatus();
    }

    public Map<String,Object> getAllStatus(String id) throws Exception {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) {
            return Collections.emptyMap();
        }
        return state.getAllStatus();
    }

    public boolean jobExists(String id) {
        return jobMgr.get(id) != null;
    }
    
    public boolean jobIsRunning(String id) {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) {
            return false;
        }
        // Matches only the RUNNING state. jobIsActive relies instead on JobStatus.isRunning().
        return state.getJobStatus().getState() == JobStatus.State.RUNNING;
    }
    
    public boolean jobIsActive(String id) {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) {
            return false;
        }
        return state.getJobStatus().isRunning();
    }
    
    public ConnectorJob getConnectorJob(String id) {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) {
            return null;
        }
        return state;
    }
    
    protected boolean jobHasStarted(String id) throws Exception {
        ConnectorJob state = jobMgr.get(id);
        if (state == null) {
            return false;
        }
        // Any state other than IDLE counts as started, including failed or finished states.
        return state.getJobStatus().getState() != JobStatus.State.IDLE;
    }
    
    public ResourceManager getResourceManager() {
        return resourceMgr;
    }
    
    public SecurityFilter buildSecurityFilter(DataSource ds, String user) throws Exception {
        // Returns null here, so no filter is built; subclasses can override this.
        return null;
    }
    
    // wait for job to finish, no time limit
    protected void waitJob(String id) throws Exception { 
        // A time limit of -1 takes the no-limit branch of the polling loop.
        waitJob(id, -1, 500);
    }
    
    // wait for job to finish
    protected void waitJob(String id, int timeLimit) throws Exception {
        waitJob(id, timeLimit, 500);
    }
    
    // wait for job to finish
    protected void waitJob(String id, int timeLimit, int sleepInterval) throws Exception {
        long startTimeLimit = 5000L;

        // First waits up to 5 s for the job to leave IDLE, and throws if it never does.
        waitJobStarted(id, startTimeLimit);

        JobStatus status = getJobStatus(id);

        JobStatus.State jobState = status.getState();

        // A job that has already finished returns at once. An EXCEPTION state is only logged, not
        // thrown.
        if (!status.isRunning()) {
            LOG.debug("Job already finished without waiting: " + id  + " state: " + jobState);
            if (jobState == JobStatus.State.EXCEPTION) {
                String message = "Job aborted with exception: " + status.getException();
                LOG.error(message);
                return;
            }
            return;
        }

        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        long endTime = startTime + timeLimit;
        
        // A time limit of zero or less polls until the job finishes. With timeLimit 2000 and
        // sleepInterval 500, the status is checked about four times before the timeout exception
        // is thrown.
        for (; timeLimit <= 0 || currentTime < endTime; currentTime = System.currentTimeMillis()) {
            // status is the same object the job updates, so reading it again shows the job's
            // progress without another lookup.
            jobState = status.getState();
            if (status.isRunning()) {
                LOG.debug("Job " + id  + " state: " + jobState.toString());
                LOG.debug("Sleeping for " + sleepInterval + " ms waiting for job " + id + " to complete");
                Thread.sleep(sleepInterval);
            } else {
                LOG.debug("Job " + id + " completed with status " + jobState.toString());
                if (jobState == JobStatus.State.EXCEPTION) {
                    String message = "Job aborted with exception: " + status.getException();
                    LOG.error(message);
                }
                return;
            }
        }
        
        String message = "Job " + id + " has timed out after " + timeLimit + " ms";
        LOG.error(message);
        throw new Exception(message);
    }

    protected void waitJobStarted(String id) throws Exception {
        waitJobStarted(id, 10000L);
    }

    protected void waitJobStarted(String id, long timeLimit) throws Exception {     
        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        long endTime = startTime + timeLimit;
        
        long sleepInterval = 100L;
        
        // Polls every 100 ms; for example, the 10000 ms default allows about 100 checks. A time
        // limit of zero or less waits without limit.
        for (; timeLimit <= 0 || currentTime < endTime; currentTime = System.currentTimeMillis()) {
            if (jobHasStarted(id)) {
                return;
            } else {
                LOG.debug("Sleeping for " + sleepInterval + " ms waiting for job " + id + " to start");
                Thread.sleep(sleepInterval);
            }
        }
        
        String message = "Job " + id + " did not start within " + timeLimit + " ms";
        LOG.error(message);
        throw new Exception(message);
    }

    protected final void assureJobNotRunning(ConnectorJob state) throws JobStateException {
        if (state == null) {
            return;
        }
        // The five active or transitional states throw with the state name and the job id. IDLE,
        // ABORTED, EXCEPTION and any other state pass.
        switch (state.getJobStatus().getState()) {
            case RUNNING:
            case STARTING:
            case STOPPING:
            case FINISHING:
            case ABORTING: throw new JobStateException(state.getJobStatus().getState().toString(), Collections.singletonList(state.getId()));
            default: { 
                return; // we're OK
            }
        }
    }
    
    protected final void assureNotClosing(String collection) throws Exception {
        if (isClosing(collection)) {
            throw new Exception(getClass().getSimpleName() + " is closing " + (collection != null ? ("collection '" + collection + "'.") : "all collections."));
        }
    }
}
