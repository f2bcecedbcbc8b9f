package com.ixsadex.connectors.delegate;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Injector;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.datasource.DataSourceTypeValidator;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.db.impl.MapDbConnectorDb;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.job.JobManager;
import com.ixsadex.connectors.job.RunnableJob;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegate implementation responsible for Connector operations.
 */
public class DefaultConnectorDelegate implements ConnectorDelegate {
    /**
     * One logger shared by every delegate; the static factory below also uses it.
     */
    private static transient Logger LOG = LoggerFactory.getLogger(DefaultConnectorDelegate.class);

    protected final Connector connector;
    protected final Injector injector;
    protected final DataSourceManager dataSourceManager;
    /**
     * Keyed by datasource id. The value is Optional because Guava caches reject null values, and
     * createConnectorDb may return null; an empty Optional is still cached, so a missing DB is not
     * retried until the entry is evicted or invalidated.
     */
    protected final LoadingCache<String,Optional<ConnectorDb>> dbCache;

    /**
     * The pipeline and config are set after construction, by createConnector, and
     * createConnectorDb reads config, so a DB must not be loaded before setConfig has run.
     */
    protected PipelineProcessor pipeline;
    protected ConnectorConfig config;
    /**
     * Volatile so that isClosing, which is not synchronized, sees a flag set inside the
     * synchronized close().
     */
    protected volatile boolean closingAll = false;
    protected JobManager jobManager = new JobManager();
    /**
     * An entry set to false counts the same as an absent entry; entries are removed only when the
     * close-all flag is cleared.
     */
    protected Map<String, Boolean> closingCollection = Collections.synchronizedMap(new HashMap<>());

    protected DataSourceTypeValidator dstValidator = new DataSourceTypeValidator();
    private ConnectorLoader connectorLoader;

    public DefaultConnectorDelegate(Connector connector, Injector injector, DataSourceManager dataSourceManager) {
        this.connector = connector;
        this.injector = injector;
        this.dataSourceManager = dataSourceManager;

        // At most 20 DBs stay open at once. Evicting the least recently used one closes it through
        // the removal listener, so a caller that keeps a ConnectorDb reference past eviction may
        // hold a closed DB.
        this.dbCache = CacheBuilder.newBuilder()
                .maximumSize(20)
                .removalListener(notification -> {
                    // The listener runs for every removal, whether by eviction, invalidate or
                    // invalidateAll; an empty Optional has nothing to close.
                    ConnectorDb db = ((Optional<ConnectorDb>) notification.getValue()).orElse(null);
                    if (db != null && db.isOpen()) {
                        try {
                            db.close();
                        } catch (Exception e) {
                            LOG.warn("Could not close database dsId=" + notification.getKey(), e);
                        }
                    }
                })
                .build(new CacheLoader<String, Optional<ConnectorDb>>() {
                    @Override
                    public Optional<ConnectorDb> load(String key) throws Exception {
                        return Optional.ofNullable(createConnectorDb(key));
                    }
                });
    }

    /**
     * Called after constructing/wiring the connector, so that controller can do further initialization
     */
    @Override
    public void init() {

    }

    @Override
    public Injector getInjector() {
        return injector;
    }

    @Override
    public List<DataSource> getDataSources(String collection) throws Exception {
        return dataSourceManager.getDataSources(collection);
    }

    @Override
    public PipelineProcessor getPipeline() {
        return pipeline;
    }

    @Override
    public void setPipeline(PipelineProcessor pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public ConnectorConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(ConnectorConfig config) {
        this.config = config;
    }

    @Override
    public ConnectorDb getConnectorDb(String dsId) throws ExecutionException {
        // Returns null both when no DB type is configured and when the DB class cannot be
        // instantiated. ExecutionException wraps anything createConnectorDb throws, such as a
        // failing db.init.
        return dbCache.get(dsId).orElse(null);
    }

    @Override
    public ConnectorLoader getConnectorLoader() {
        return connectorLoader;
    }

    @Override
    public void setConnectorLoader(ConnectorLoader connectorLoader) {
        this.connectorLoader = connectorLoader;
    }

    /**
     * Builds the DB for one datasource. Settings under the datasource's "db" property override the
     * connector-wide DB config, and a "type" there picks a different ConnectorDb class, loaded
     * through the connector's class loader.
     */
    protected ConnectorDb createConnectorDb(String dsId) {
        DataSource ds = null;
        try {
            // A datasource that cannot be fetched is treated like one without a "db" property, so
            // the connector-wide settings apply.
            ds = dataSourceManager.getDataSource(dsId);
        } catch (Exception e) {
            LOG.warn(String.format("Problem getting datasource %s", dsId), e);
        }
        // The map returned by getDbConfig is copied before the putAll below, so one datasource's
        // overrides apply only to the DB created here.
        Map<String, Object> params = config.getDbConfig();
        Class<? extends ConnectorDb> clz = connector.dbClass;
        if (ds != null && ds.getProperty("db") != null) {
            params = new HashMap<>(params);
            params.putAll((Map<String, Object>) ds.getProperty("db"));
            String dbClz = (String) params.get("type");
            if (dbClz != null) {
                try {
                    clz = (Class<? extends ConnectorDb>) Class.forName(dbClz, true, getConnectorLoader());
                } catch (Throwable t) {
                    // A class that does not load falls back to the connector's default DB class,
                    // which may be null.
                    LOG.warn("ConnectorDb class configuration error, using default noop DB, config=" + getConfig(), t);
                    clz = connector.dbClass;
                }
            }
        }
        // No DB class configured at all; callers receive null through the empty Optional.
        if (clz == null) {
            return null;
        }

        ConnectorDb db = null;
        try {
            db = injector.getInstance(clz);
        } catch(Throwable e) {
            LOG.warn("ConnectorDb " + clz.getName() + " cannot be instantiated", e);
            return null;
        }
        db.init(connector, config, dsId, params);
        return db;
    }

    @Override
    public void registerDataSourceType(String type, DataSourceType dsType) {
        dstValidator.registerDataSourceType(type, dsType);
    }

    @Override
    public Map<String, DataSourceType> getDataSourceTypes() {
        return dstValidator.getDataSourceTypes();
    }

    @Override
    public DataSource validate(DataSource ds, boolean verifyAccess) throws DatasourceValidationException {
        return dstValidator.validate(ds, verifyAccess);
    }

    /**
     * Checks to see if the controller is closing a specific collection (or all collections)
     * @param   collection  The name of the collection to check.  Pass in null to check whether all collections are closing
     * @return  Whether the (collection or all) data source(s) are closing
     */
    public boolean isClosing(String collection) {
        // A null collection reports only the close-all flag, not whether any single collection is
        // closing.
        if (collection == null) return closingAll;
        // Return as true if closing is true either for all collections or just the single collection
        return closingAll || (closingCollection.containsKey(collection) && closingCollection.get(collection));
    }

    /**
     * Set or clear a flag indicating if a specific collection is closing or all collections are closing.  If collection
     * is set to null, the flag value passed in is set for all collections.  Pass in true to close or false to clear
     * @param  collection The name of the collection to set or null to set all collections
     * @param  value      Whether or not the operations to close the collection(s) should be run
     */
    @Override
    public void setClosing(String collection, boolean value) {
        // Clearing the close-all flag also drops every per-collection flag. Setting it to true
        // leaves them in place.
        if (collection == null) {
            closingAll = value;
            // If all collections are no longer closing, go ahead and clear out the hashmap
            if (!closingAll) closingCollection.clear();
        }
        else {
            closingCollection.put(collection, value);
        }
    }

    /**
     * Shuts down all jobs of the controller, the job manager and the cached databases.
     * @throws Exception  If closing the jobs fails
     */
    @Override
    public synchronized void close() throws Exception {

        // The flag is raised first so that startJob, which checks assureNotClosing, refuses new
        // jobs while existing ones are torn down. It is never cleared here.
        setClosing(null, true);
        LOG.info("Shutting down crawler controller "+getClass().getCanonicalName()+" with "+jobManager.getJobStates().size()+" jobStates");

        // Jobs are removed before the job manager shuts down and before the DBs close, so no job
        // is still writing to a DB when it closes.
        close(null, false);

        // Close job q processor
        jobManager.shutdown();

        // this will cause a DB close to occur (if open).
        closeDbCache();
    }

    protected void closeDbCache() {
        // Each invalidated entry goes through the removal listener, which closes any open DB.
        dbCache.invalidateAll();
    }

    /**
     * Closes the jobs of a single or all collections.  If any of the jobs is still running, all matching jobs are
     * aborted before they are removed.
     * @param   collection  The name of the collection, or null to close all collections
     * @param   dryRun      If true, nothing is closed; the ids of the matching jobs are returned, or a
     *                      JobStateException is thrown if any of them is running
     * @return  The ids of the matching jobs for a dry run, otherwise an empty list
     * @throws  Exception   If aborting or removing a job fails
     */
    @Override
    public synchronized List<String> close(String collection, boolean dryRun) throws Exception {

        // Iterate through all the ConnectorJobs, collecting the active ones
        List<String> runningJobs = new ArrayList<>();
        // Every matching job id, running or not; runningJobs holds only the active subset.
        List<String> ids = new ArrayList<>();

        for (ConnectorJob s : jobManager.getJobStates()) {
            // if closing all or the same collection, empty out
            if (collection == null || collection.equals(s.getDataSource().getCollection())) {
                // isRunning covers more than the RUNNING state. Compare jobIsRunning, which checks
                // RUNNING only.
                if (s.getJobStatus().isRunning()) {
                    runningJobs.add(s.getId());
                }
                ids.add(s.getId());
            }
        }
        // When one job is running, all matching jobs are aborted, not only the running ones.
        if (! runningJobs.isEmpty() ) {
            if (dryRun) {
                // A dry run never changes anything; when a job is active it throws instead of
                // returning the ids.
                throw new JobStateException(runningJobs);
            } else {
                // Abort the jobs
                for(String id: ids) {
                    abortJob(id);
                }
            }
        }
        if (dryRun) {
            return ids;
        } else {
            for(String id: ids) {
                // removeJob throws JobStateException if an aborted job has not yet left an active
                // state, which stops the loop with the remaining jobs still registered.
                removeJob(id);
            }
        }
        LOG.info("Closed resources of "+getClass().getCanonicalName()+(collection!=null?" for collection "+collection:" for all collections")+", "+ids.size()+" states.");
        return Collections.emptyList();
    }

    /**
     * Reset deletes the connector db of the datasource.
     *
     * @param   dsId  The datasource id
     * @throws  Exception
     */
    @Override
    public synchronized void reset(String dsId) throws Exception {
        // Loading through the cache may first create and open a DB just so it can be dropped.
        ConnectorDb db = getConnectorDb(dsId);
        if (db != null) {
            // Invalidating closes the DB through the removal listener before dropDb runs, so
            // dropDb works on a closed instance. The next getConnectorDb builds a fresh one.
            dbCache.invalidate(dsId);
            db.dropDb();
        }
    }

    /**
     * This is a helper method that is used to reset all data sources in the event that a collection is being deleted.
     * This is similar to the reset(String) method, however, it resets all data sources of a particular collection
     * (or of all collections if null), and only for the current connector type.
     *
     * @param collection      The name of the collection to reset
     *
     * @throws Exception      An exception collecting the data sources
     */
    @Override
    public void resetAll(String collection) throws Exception {

        // This lists datasources of every connector, so the ones belonging to other connectors are
        // skipped by name.
        List<DataSource> dss = dataSourceManager.getDataSources();
        for(DataSource ds: dss) {
            // Throws if a datasource has a null connector name.
            if (ds.getConnector().equals(getConfig().getName())) {
                if (collection != null && !collection.equals(ds.getCollection()))
                    continue;
                reset(ds.getId());
            }
        }
    }

    /**
     * Starts a job for the data source using the default pipeline.
     *
     * @param ds              A data.DataSource object used to configure the job
     *
     * @return                The id of the started job
     *
     */
    @VisibleForTesting
    public String startJob(DataSource ds) throws Exception{
        // Uses the delegate's current pipeline, which may still be null.
        return startJob(ds.getId(), pipeline);
    }

    /**
     * Kicks off DataSource polling with the specified data source id and custom pipeline.
     *
     * @param   dsId          The id of the data source to poll
     * @param   otherPipeline The pipeline passed to the job, may be null
     *
     * @return                The id of the started job
     *
     * @throws  Exception
     */
    @Override
    public synchronized String startJob(String dsId, @Nullable PipelineProcessor otherPipeline) throws Exception {
        // A datasource id also serves as the job id in the job manager; see jobManager.get(dsId).
        DataSource ds = dataSourceManager.getDataSource(dsId);
        if (ds == null) {
            throw new Exception("DataSource id="+dsId+" not found.");
        }

        ConnectorJob job = jobManager.get(dsId);
        if (job != null) {
            // Only an inactive earlier job for this datasource may be replaced; an active one
            // raises JobStateException.
            assureJobNotRunning(job);
        }

        // Checked after the running-job check, so a running job is reported ahead of a closing
        // collection.
        assureNotClosing(ds.getCollection());

        job = createConnectorJob(ds, otherPipeline);
        RunnableJob rj = new RunnableJob(job);
        // The job is registered before it starts, so status queries right after this call find it,
        // in the IDLE state until it runs.
        jobManager.add(rj);
        rj.start();
        return job.getId();
    }

    @Override
    public ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor otherPipeline) throws Exception {
        // Throws if createConnector never set jobClass.
        ConnectorJob job = injector.getInstance(connector.jobClass);
        job.init(connector, ds, otherPipeline);
        return job;
    }

    @Override
    public synchronized boolean removeJob(String id) throws ConnectorException {
        ConnectorJob jobState = jobManager.get(id);
        if (jobState != null) {
            assureJobNotRunning(jobState);
            jobState.close();
        }
        // Delete runs even when no job was found; the returned boolean comes from the job manager.
        return jobManager.delete(id);
    }

    @Override
    public List<JobStatus> listJobs() throws Exception {
        List<JobStatus> res = new ArrayList<>();

        for(ConnectorJob job : jobManager.getJobStates()) {
            res.add(job.getJobStatus());
        }
        return res;
    }

    /**
     * Stops running job.
     *
     * @param   id  The id of the job to stop
     *
     * @throws  Exception
     */
    @Override
    public synchronized void stopJob(String id) throws Exception {
        ConnectorJob job = jobManager.get(id);
        // Inactive jobs are left alone, so stopping a finished job does nothing.
        if (job != null && jobIsActive(job.getId())) {
            job.stop();
        }
    }

    @Override
    public synchronized void abortJob(String id) throws Exception {
        ConnectorJob job = jobManager.get(id);
        if (job != null && jobIsActive(job.getId())) {
            job.abort();
        }
        // Interrupts the runnable even if the job was inactive. Fails if no runnable is registered
        // under this id.
        jobManager.getRunnableJob(id).interrupt();
    }

    /**
     * Returns the status object of specified job
     *
     * @param   id            The id of the job to return status for
     *
     * @return                The returned status object
     *
     * @throws  Exception
     */
    @Override
    public JobStatus getJobStatus(String id) throws Exception {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return null;
        }

        return state.getJobStatus();
    }

    /**
     * Returns the status map of specified job
     *
     * @param   id            The id of the job to return status for
     *
     * @return                The returned status as a map
     *
     * @throws  Exception
     */
    public Map<String,Object> getAllStatus(String id) throws Exception {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return Collections.emptyMap();
        }

        return state.getAllStatus();
    }

    @Override
    public boolean jobExists(String id) {
        return jobManager.get(id) != null;
    }

    /**
     * Determine if job is running.
     *
     * @param   id            The id of the job to check for
     *
     * @return                Whether or not the job is running
     */
    public boolean jobIsRunning(String id) {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return false;
        }
        // True only in the RUNNING state; jobIsActive also counts the other transitional states.
        return state.getJobStatus().getState() == JobStatus.State.RUNNING;
    }

    /**
     * Determine if job is active (not finished, idle, exception).
     *
     * @param   id            The id of the job to check for
     *
     * @return                Whether or not the job is running
     */
    @Override
    public boolean jobIsActive(String id) {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return false;
        }
        return state.getJobStatus().isRunning();
    }

    @Override
    public ConnectorJob getConnectorJob(String id) {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return null;
        }
        return state;
    }

    /**
     * Determine if job has started.
     *
     * @param   id            The id of the job to check for
     *
     * @return                Whether or not the job has started
     *
     * @throws  Exception
     */
    @Override
    public boolean jobHasStarted(String id) throws Exception {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return false;
        }
        // Any state other than IDLE counts as started, including finished and exception states.
        return state.getJobStatus().getState() != JobStatus.State.IDLE;
    }

    @Override
    public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
        // No security filtering by default; subclasses override this.
        return null;
    }

    @Override
    public void addListener(final ConnectorListener connectorListener) {
        dataSourceManager.addListener(connectorListener);
    }

    @Override
    public DataSource getDataSource(String dsId) throws Exception {
        return dataSourceManager.getDataSource(dsId);
    }

    /**
     * Block until a connector job is fully complete (for the default sleep interval), without a time limit.
     *
     * @param id           The id of the data source to poll
     *
     * @throws  Exception
     */
    @Override
    public void waitJob(String id) throws Exception {
        // A limit of -1 means no limit, since only positive limits are checked.
        waitJob(id, -1, 500);
    }

    /**
     * Block until a connector job is fully complete (for the default sleep interval). Throws an exception if the timeout limit
     * is exceeded.
     *
     * @param id           The id of the data source to poll
     * @param timeLimit    The time limit, in milliseconds
     *
     * @throws  Exception
     */
    @Override
    public void waitJob(String id, int timeLimit) throws Exception {
        waitJob(id, timeLimit, 500);
    }

    /**
     * Block until a connector job is fully complete. Throws an exception if the timeout limit is exceeded.
     *
     * @param id           The id of the data source to poll
     * @param timeLimit    The time limit, in milliseconds (0 or less for no limit)
     * @param sleepInterval Sleep this many milliseconds between status checks
     *
     * @throws  Exception
     */
    @Override
    public void waitJob(String id, int timeLimit, int sleepInterval) throws Exception {
        // Wait for the job to start first
        long   startTimeLimit = 5*1000;
        // A job that has not started within 5 seconds raises an exception, whatever timeLimit is,
        // so the total wait can exceed timeLimit by up to 5 seconds.
        waitJobStarted(id,startTimeLimit);
        // Throws NullPointerException if the job is unknown. waitJobStarted would already have
        // timed out in that case.
        JobStatus status = getJobStatus(id);
        JobStatus.State jobState = status.getState();
        if( !status.isRunning() ) {
            LOG.debug("Job already finished without waiting: " + id + " state: " + jobState);
            if (jobState == JobStatus.State.EXCEPTION) {
                String message = "Job aborted with exception: " + status.getException();
                LOG.error(message);
            }
            return;
        }
        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        // For example, timeLimit 3000 with a start at t gives an end time of t+3000. With a limit
        // of 0 or less the end time is ignored.
        long endTime = startTime + timeLimit;
        while (true) {
            if (timeLimit > 0 && currentTime >= endTime) {
                String message = "Job " + id + " has timed out after " + timeLimit + " ms";
                LOG.error(message);
                throw new Exception(message);
            }
            // The same status object is read on every pass, so the loop can only end if the job
            // updates that object in place.
            jobState = status.getState();
            if( !status.isRunning() ) {
                break;
            }
            LOG.debug("Job " + id + " state: " + jobState.toString());
            LOG.debug("Sleeping for " + sleepInterval + " ms waiting for job " + id + " to complete");
            Thread.sleep(sleepInterval);
            currentTime = System.currentTimeMillis();
        }
        LOG.debug("Job " + id + " completed with status " + jobState.toString());
        // A job that ended with an exception is only logged; the method returns normally.
        if (jobState == JobStatus.State.EXCEPTION) {
            String message = "Job aborted with exception: " + status.getException();
            LOG.error(message);
        }
    }

    /**
     * Wait for a job to start for a default amount of time
     *
     * @param   id            The id of the data source to poll
     *
     * @throws  Exception
     */
    @Override
    public void waitJobStarted(String id) throws Exception {
        waitJobStarted(id,10000);
    }

    /**
     * Wait for a job to start for a specified amount of time
     *
     * @param   id            The id of the data source to poll
     * @param   timeLimit     The time limit, in milliseconds
     *
     * @throws  Exception
     */
    @Override
    public void waitJobStarted(String id,long timeLimit) throws Exception {
        // Establish a time limit for the operation
        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        long endTime = startTime + timeLimit;
        // Polls every 100 ms, so a start is noticed up to about 100 ms late.
        long sleepInterval = 100;
        // This is basically a polling operation
        while (true) {
            // If the time limit is hit, abort
            if (timeLimit > 0 && currentTime >= endTime) {
                String message = "Job " + id + " did not start within " + timeLimit + " ms";
                LOG.error(message);
                throw new Exception(message);
            }
            if( jobHasStarted(id)) {
                return;
            }
            // Otherwise, sleep and poll again
            LOG.debug("Sleeping for " + sleepInterval + " ms waiting for job " + id + " to start");
            Thread.sleep(sleepInterval);
            currentTime = System.currentTimeMillis();
        }
    }

    /**
     * Raises exception if the passed job is starting, running, stopping, finishing or aborting.
     *
     * @param   state  The job state to check
     *
     * @throws  JobStateException: if passed job is in one of these states
     */
    @Override
    public final void assureJobNotRunning(ConnectorJob state) throws JobStateException {

        if (state == null) {
            return;
        }

        // IDLE and the finished and exception states fall through, so such jobs may be replaced or
        // removed.
        switch (state.getJobStatus().getState()) {
            case RUNNING:
            case STARTING:
            case STOPPING:
            case FINISHING:
            case ABORTING:
                throw new JobStateException(state.getJobStatus().getState().toString(), Collections.singletonList(state.getId()));
        }
    }

    @Override
    public ConnectorJob getJob(String dsId) {
        return jobManager.get(dsId);
    }

    @Override
    public void updateDataSource(DataSource ds) throws Exception {
        dataSourceManager.updateDataSource(ds);
    }

    /**
     * Raises exception if collection is currently closing
     *
     * @param   collection  The name of the collection being checked, null for all collections
     *
     * @throws  Exception
     */
    protected final void assureNotClosing(String collection) throws Exception {

        if (isClosing(collection)) {
            // Throws a plain Exception, not JobStateException, so callers cannot tell the two
            // failures apart by type.
            throw new Exception(getClass().getSimpleName()+" is closing "+(collection!=null?"collection '"+collection+"'.":"all collections."));
        }
    }

    /**
     * Builds and wires a connector from its configuration. Returns null only when the connector
     * class cannot be loaded; a bad job class throws, while bad types, DB class or listeners are
     * logged and skipped.
     */
    public static Connector createConnector(Injector injector, ConnectorConfig cfg,  ConnectorLoader cl, DataSourceManager dataSourceManager) throws Exception {
        Class<? extends Connector> clazz = null;
        try {
            clazz = (Class<? extends Connector>) Class.forName(cfg.getConnectorClass(), true, cl);
        } catch (Throwable t) {
            LOG.warn("Initialization of connector '" + cfg.getName() + "' failed: " + t.toString(), t);
            return null;
        }
        Connector connector = injector.getInstance(clazz);
        // The delegate is wired before setConfig and the first init, so the connector's init can
        // already reach it.
        connector.setDelegate(new DefaultConnectorDelegate(connector, injector, dataSourceManager));
        connector.setConnectorLoader(cl);
        connector.setConfig(cfg);
        // This first init runs before types, job class, DB class, pipeline and listeners are set;
        // connector code must tolerate that partial state.
        connector.init();
        for (Map.Entry<String, String> e : cfg.getTypes().entrySet()) {
            String clazzName = e.getValue();
            Class<? extends DataSourceType> clz = null;
            DataSourceType type = null;
            try {
                clz = (Class<? extends DataSourceType>) Class.forName(clazzName, true, cl);
                type = injector.getInstance(clz);
                // Each type loads on its own, so one bad class does not block the rest.
                connector.registerDataSourceType(e.getKey(), type);
            } catch (Throwable t) {
                LOG.warn("Invalid DataSourceType class for type " + cfg.getName() + "/" + e.getKey() + " (" + t.toString() + "), skipping...", t);
            }
        }

        if (cfg.getJobClass() == null) {
            // The job class is required, because every startJob instantiates it.
            throw new RuntimeException("ConnectorJob class not configured in " + connector.getClass().getName() + " - application error!");
        }
        try {
            connector.jobClass = (Class<? extends ConnectorJob>) Class.forName(cfg.getJobClass(), true, cl);
        } catch (Throwable t) {
            throw new RuntimeException("ConnectorJob class configuration error, config=" + cfg, t);
        }

        String dbType = (String) cfg.getDbConfig().get("type");
        if (dbType == null) {
            // A null DB class means createConnectorDb returns null for datasources without their
            // own "type".
            connector.dbClass = null;
        } else {
            try {
                connector.dbClass = (Class<? extends ConnectorDb>) Class.forName(dbType, true, cl);
            } catch (Throwable t) {
                LOG.warn("ConnectorDb class configuration error, using default noop DB, config=" + cfg, t);
                // An unloadable configured type falls back to MapDbConnectorDb, unlike the
                // per-datasource fallback, which reuses this class.
                connector.dbClass = MapDbConnectorDb.class;
            }
        }

        connector.setPipeline(injector.getInstance(PipelineProcessor.class));

        for (String listener : cfg.getListeners()) {
            try {
                Class<? extends ConnectorListener> clz = (Class<? extends ConnectorListener>) Class.forName(listener, true, cl);
                ConnectorListener conl = injector.getInstance(clz);
                conl.setConnector(connector);
                connector.addListener(conl);
            } catch (Throwable t) {
                // A failing listener is skipped and the other listeners are still added.
                LOG.warn("Invalid listener class " + listener + ", removing (" + t.toString() + ")");
            }
        }

        // initialize again now that types, job, db, pipeline and listeners are configured
        connector.init();

        return connector;
    }
}
