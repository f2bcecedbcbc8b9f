/*
 * Runs and tracks jobs and per-datasource databases for one connector. The static createConnector
 * loads the connector, datasource-type, job, database and listener classes by name through a
 * ConnectorLoader, builds them with the Guice injector and wires a new delegate in. startJob
 * checks that no earlier job is active and that the collection is not closing, then builds a job,
 * registers it in the JobManager and starts it. The stop, abort, remove, close and polling waitJob
 * methods act on that registry. Databases are built lazily per datasource id in a bounded cache
 * that closes them when they leave it.
 */
package com.ixsadex.connectors.delegate;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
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
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.job.JobManager;
import com.ixsadex.connectors.job.RunnableJob;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.utils.JobContext;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.apache.logging.log4j.CloseableThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectorDelegate implements ConnectorDelegate {
    private static transient Logger LOG = LoggerFactory.getLogger(DefaultConnectorDelegate.class);

    protected final Connector connector;
    protected final Injector injector;
    protected final DataSourceManager dataSourceManager;
    protected final DataSourceHistory history;
    /**
     * Keyed by datasource id. Values are wrapped in Optional because a Guava loader may not return
     * null, so Optional.empty() stands for a datasource that has no database.
     */
    protected final LoadingCache<String, Optional<ConnectorDb>> dbCache;
    protected PipelineProcessor pipeline;
    protected ConnectorConfig config;
    /**
     * Global closing flag. isClosing and setClosing read and write it without the delegate's lock,
     * so volatile makes a write visible to other threads.
     */
    protected volatile boolean closingAll = false;
    protected JobManager jobManager = new JobManager();
    /**
     * Per-collection closing flags. Entries set to false stay in the map until setClosing(null,
     * false) clears them all.
     */
    protected Map<String, Boolean> closingCollection = Collections.synchronizedMap(new HashMap<>());
    protected DataSourceTypeValidator dstValidator = new DataSourceTypeValidator();
    private ConnectorLoader connectorLoader;

    public DefaultConnectorDelegate(final Connector connector,
                                    final Injector injector,
                                    final DataSourceManager dataSourceManager,
                                    final DataSourceHistory history) {
        this.connector = connector;
        this.injector = injector;
        this.dataSourceManager = dataSourceManager;
        this.history = history;
        // Holds at most 20 databases. When an entry is evicted by size, invalidated or replaced,
        // the listener closes its database if still open and only logs a failed close. For
        // example, once a 21st datasource id is loaded, one earlier entry is dropped and its
        // database closed; a later getConnectorDb for that id builds a new one.
        this.dbCache = CacheBuilder.newBuilder()
                .maximumSize(20)
                .removalListener((RemovalNotification<String, Optional<ConnectorDb>> notification) -> {
                    // An empty entry holds no database, so there is nothing to close.
                    final ConnectorDb db = notification.getValue().orElse(null);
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
     * Nothing to set up here; the cache, job manager and validator already exist once the
     * constructor has run.
     */
    @Override
    public void init() {
    }

    @Override
    public Injector getInjector() {
        return injector;
    }

    public void setPipeline(PipelineProcessor pipeline) {
        this.pipeline = pipeline;
    }

    public List<DataSource> getDataSources(String collection) throws Exception {
        return dataSourceManager.getDataSources(collection);
    }

    public PipelineProcessor getPipeline() {
        return pipeline;
    }

    public void setConfig(ConnectorConfig config) {
        this.config = config;
    }

    public ConnectorConfig getConfig() {
        return config;
    }

    /**
     * The first call for a dsId runs createConnectorDb through the cache loader, and later calls
     * return the same instance until it is evicted or invalidated. Returns null when no database
     * class applies to the datasource.
     */
    public ConnectorDb getConnectorDb(String dsId) throws ExecutionException {
        return dbCache.get(dsId).orElse(null);
    }

    public ConnectorLoader getConnectorLoader() {
        return connectorLoader;
    }

    public void setConnectorLoader(ConnectorLoader connectorLoader) {
        this.connectorLoader = connectorLoader;
    }

    /**
     * For internal use, create connector's database for a given datasource.
     */
    protected ConnectorDb createConnectorDb(String dsId) {
        // A failed lookup is only printed, and the datasource is then treated as having no
        // database overrides.
        DataSource ds = null;
        try {
            ds = dataSourceManager.getDataSource(dsId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The map returned by config.getDbConfig() is copied before the putAll below, so
        // datasource overrides apply only to the database created here.
        Map<String, Object> params = config.getDbConfig();
        // The default class, set by createConnector from the "type" entry of the connector's db
        // config, or null when that entry is absent.
        Class<? extends ConnectorDb> clz = connector.dbClass;
        // When the merged params hold a "type" name (from the datasource or already from the
        // default config), that class is loaded by name through the connector loader. Otherwise
        // clz stays the default.
        if (ds != null && ds.getProperty("db") != null) {
            // override default db config with datasource-specific config
            params = new HashMap<>(params);
            params.putAll((Map) ds.getProperty("db"));
            String dbClz = (String) params.get("type");
            if (dbClz != null) {
                try {
                    clz = (Class<? extends ConnectorDb>) Class.forName(dbClz, true, getConnectorLoader());
                } catch (Throwable t) {
                    LOG.warn("ConnectorDb class configuration error, using default noop DB, config=" +
                            getConfig(), t);
                    clz = connector.dbClass;
                }
            }
        }
        // short circuit
        if (clz == null) {
            // The cache stores this as Optional.empty(), so getConnectorDb returns null and reset
            // skips the drop step.
            return null;
        }
        ConnectorDb db = null;
        try {
            // An injector failure also yields no database instead of an exception.
            db = injector.getInstance(clz);
        } catch (Throwable e) {
            LOG.warn("ConnectorDb " + clz.getName() + " cannot be instantiated", e);
            return null;
        }
        // init gets the merged params, not the default config. Any exception it throws is not
        // caught here and surfaces from the cache load in getConnectorDb.
        db.init(connector, config, dsId, params);
        return db;
    }

    @Override
    public void registerDataSourceType(String type, DataSourceType dsType) {
        this.dstValidator.registerDataSourceType(type, dsType);
    }

    @Override
    public Map<String, DataSourceType> getDataSourceTypes() {
        return this.dstValidator.getDataSourceTypes();
    }

    @Override
    public DataSource validate(DataSource ds) throws DatasourceValidationException {
        return dstValidator.validate(ds);
    }

    @Override
    public boolean isClosing(String collection) {
        // A null collection asks only about the global flag. A named collection counts as closing
        // when the global flag is set or its own entry is true; an absent entry counts as not
        // closing. Example: after setClosing("c1", true), isClosing("c1") is true while
        // isClosing("c2") and isClosing(null) stay false.
        if (collection == null) {
            return closingAll;
        }
        if (closingAll || (closingCollection.containsKey(collection) && closingCollection.get(collection))) {
            return true;
        }
        return false;
    }

    @Override
    public void setClosing(String collection, boolean value) {
        // Turning the global flag off also clears every per-collection flag, so one call reopens
        // all collections. Turning it on leaves them in place.
        if (collection == null) {
            closingAll = value;
            if (!closingAll) {
                closingCollection.clear();
            }
        } else {
            closingCollection.put(collection, value);
        }

    }

    @Override
    public synchronized void close() throws Exception {
        // The flag is set first so that startJob, through assureNotClosing, refuses new jobs. It
        // is never switched back here.
        setClosing(null, true);
        LOG.info("Shutting down crawler controller " + this.getClass().getCanonicalName() +
                " with " + jobManager.getJobStates().size() + " jobStates");
        // stopping all jobs
        close(null, false);
        // Jobs are aborted and removed before the manager is shut down. Invalidating the cache
        // last closes each open database through the removal listener.
        jobManager.shutdown();
        closeDbCache();
    }

    protected void closeDbCache() {
        dbCache.invalidateAll();
    }

    @Override
    public synchronized List<String> close(String collection, boolean dryRun) throws Exception {
        // runningJobs decides whether there is anything to abort; ids holds every matching job of
        // the collection, or of all collections when collection is null.
        List<String> runningJobs = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (ConnectorJob s : jobManager.getJobStates()) {
            if (collection != null && !collection.equals(s.getDataSource().getCollection())) {
                continue;
            }
            if (s.getJobStatus().isRunning()) {
                runningJobs.add(s.getId());
            }
            ids.add(s.getId());
        }
        if (!runningJobs.isEmpty()) {
            // A dry run throws while any matching job is active; otherwise it returns all matching
            // ids and changes nothing. Example: c1 has j1 running and j2 finished: close("c1",
            // true) throws for [j1], and close("c1", false) aborts j1 and j2 and then removes
            // both.
            if (dryRun) {
                throw new JobStateException(runningJobs);
            } else {
                // some jobs are still running, abort them now
                for (String id : ids) {
                    // Every matching id is passed to abortJob, including finished ones; abortJob
                    // only signals active jobs but interrupts each job's runnable.
                    abortJob(id);
                }
            }
        }
        if (dryRun) {
            return ids;
        }
        for (String id : ids) {
            // removeJob throws JobStateException for a job whose state is still active, which ends
            // this loop and skips the final log line.
            removeJob(id);
        }
        LOG.info("Closed resources of " + this.getClass().getCanonicalName() + (collection != null ?
                " for collection " + collection : " for all collections") + ", " + ids.size() + " states.");
        return Collections.emptyList();
    }

    @Override
    public synchronized void reset(final String dsId) throws Exception {
        // getConnectorDb builds the database if it is not cached, so resetting an unused
        // datasource creates it and then drops it.
        final ConnectorDb db = getConnectorDb(dsId);
        if (db != null) {
            // The entry is invalidated before the drop so the next getConnectorDb builds a fresh
            // database; the removal listener closes this instance if it is still open.
            dbCache.invalidate(dsId);
            db.dropDb();
        }
        // The checkpoint is removed even when the datasource has no database.
        history.removeCheckpoint(dsId);
    }

    @Override
    public void resetAll(String collection) throws Exception {
        List<DataSource> dss = dataSourceManager.getDataSources();
        for (DataSource ds : dss) {
            // Only datasources whose connector name equals this connector's configured name are
            // reset, across all collections when collection is null.
            if (ds.getConnector().equals(getConfig().getName()) && (collection == null || collection.equals(ds.getCollection()))
                    ) {
                reset(ds.getId());
            }
        }
    }

    /**
     * Starts the job with the delegate's default pipeline.
     */
    @VisibleForTesting
    public String startJob(DataSource ds) throws Exception { return startJob(ds.getId(), pipeline); }

    public synchronized String startJob(String dsId, @Nullable PipelineProcessor otherPipeline) throws Exception {
        // An unknown id fails before any job state is touched.
        final DataSource ds = dataSourceManager.getDataSource(dsId);
        if (ds == null)
            throw new Exception("DataSource id=" + dsId + " not found.");
        try (
                final CloseableThreadContext.Instance ctx = CloseableThreadContext.putAll(JobContext.builder()
                        .withDatasource(ds)
                        .build())
        ) {
            // An earlier job under this datasource id is allowed only if its state is not one of
            // the active states checked in assureJobNotRunning.
            ConnectorJob job = jobManager.get(dsId);
            if (job != null) {
                assureJobNotRunning(job);
            }

            assureNotClosing(ds.getCollection());

            job = createConnectorJob(ds, otherPipeline);

            // The job is registered in the manager before it starts, so status lookups can find it
            // from the start.
            RunnableJob rj = new RunnableJob(job);
            jobManager.add(rj);

            rj.start();

            return job.getId();
        }
    }


    public ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor otherPipeline) throws Exception {
        // Builds a new instance of the job class that createConnector set, and initialises it with
        // the given pipeline. It is neither registered nor started here.
        ConnectorJob job = injector.getInstance(connector.jobClass);
        job.init(connector, ds, otherPipeline);
        return job;
    }

    /**
     * Refuses a job in an active state by throwing, and closes it before dropping it from the
     * manager. The result is the manager's delete result, also for an unknown id.
     */
    public synchronized boolean removeJob(String id) throws ConnectorException {
        ConnectorJob jobState = jobManager.get(id);
        if (jobState != null) {
            assureJobNotRunning(jobState);
            jobState.close();
        }
        return jobManager.delete(id);
    }

    public List<JobStatus> listJobs() throws Exception {
        List<JobStatus> res = new ArrayList<>();
        for (ConnectorJob job : jobManager.getJobStates()) {
            res.add(job.getJobStatus());
        }
        return res;
    }

    /**
     * Unknown or inactive jobs are ignored.
     */
    public synchronized void stopJob(String id) throws Exception {
        ConnectorJob job = jobManager.get(id);
        if (job != null && jobIsActive(job.getId())) {
            job.stop();
        }
    }

    public synchronized void abortJob(String id) throws Exception {
        ConnectorJob job = jobManager.get(id);
        if (job != null && jobIsActive((job.getId()))) {
            job.abort();
        }
        // The runnable is interrupted whether or not abort was called on the job.
        jobManager.getRunnableJob(id).interrupt();
    }

    /**
     * Returns null for an unknown id, while getAllStatus returns an empty map.
     */
    public JobStatus getJobStatus(String id) throws Exception {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return null;
        }
        return state.getJobStatus();
    }

    public Map<String, Object> getAllStatus(String id) throws Exception {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return Collections.emptyMap();
        }
        return state.getAllStatus();
    }

    public boolean jobExists(String id) {
        return jobManager.get(id) != null;
    }

    /**
     * Compares the state to RUNNING only, whereas jobIsActive uses JobStatus.isRunning(), the test
     * that stopJob, abortJob, close and waitJob rely on.
     */
    public boolean jobIsRunning(String id) {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return false;
        }
        return state.getJobStatus().getState() == JobStatus.State.RUNNING;
    }

    public boolean jobIsActive(String id) {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return false;
        }
        return state.getJobStatus().isRunning();
    }

    public ConnectorJob getConnectorJob(String id) {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return null;
        }
        return state;
    }

    /**
     * Any state but IDLE counts as started, including finished or failed jobs.
     */
    public boolean jobHasStarted(String id) throws Exception {
        ConnectorJob state = jobManager.get(id);
        if (state == null) {
            return false;
        } else if (state.getJobStatus().getState() != JobStatus.State.IDLE) {
            // running, finished, etc, anything but IDLE
            return true;
        }
        return false;
    }

    /**
     * Returns no filter by default.
     */
    public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
        return null;
    }

    @Override
    public void addListener(ConnectorListener connectorListener) {
        dataSourceManager.addListener(connectorListener);
    }

    @Override
    public DataSource getDataSource(final String dsId) throws Exception {
        return dataSourceManager.getDataSource(dsId);
    }

    @Override
    public void waitJob(String id) throws Exception {
        // default: no time limit, check the job status every 500 ms
        waitJob(id, -1, 500);
    }

    @Override
    public void waitJob(String id, int timeLimit) throws Exception {
        // default: check the job status every 500 ms
        waitJob(id, timeLimit, 500);
    }

    @Override
    public void waitJob(String id, int timeLimit, int sleepInterval) throws Exception {
        // first, wait for the job to start
        long startTimeLimit = 5 * 1000;
        // The job must start within a fixed 5000 ms, whatever timeLimit is, or waitJobStarted
        // throws.
        waitJobStarted(id, startTimeLimit);
        // next, wait for the job to stop running
        JobStatus status = getJobStatus(id);
        JobStatus.State jobState = status.getState();
        // A job that is already done returns at once. The EXCEPTION state is only logged, never
        // thrown.
        if (!status.isRunning()) {
            LOG.debug("Job already finished without waiting: " + id + " state: " + jobState);
            if (jobState == JobStatus.State.EXCEPTION) {
                String message = "Job aborted with exception: " + status.getException();
                LOG.error(message);
                return;
            } else {
                return;
            }
        }

        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        // A timeLimit of zero or less turns off the time check, so the loop waits with no limit.
        long endTime = startTime + timeLimit;
        while (true) {
            // Example: timeLimit 2000 and sleepInterval 500 give checks at about 0, 500, 1000 and
            // 1500 ms; at the 2000 ms check the limit is reached and an exception is thrown before
            // the state is checked again.
            if ((timeLimit > 0) && (currentTime >= endTime)) {
                String message = "Job " + id + " has timed out after " + timeLimit + " ms";
                LOG.error(message);
                throw new Exception(message);
            }
            jobState = status.getState();
            if (!status.isRunning()) {
                // terminal state
                break;
            } else {
                LOG.debug("Job " + id + " state: " + jobState.toString());
            }
            LOG.debug("Sleeping for " + sleepInterval + " ms waiting for job " + id + " to complete");
            Thread.sleep(sleepInterval);
            currentTime = System.currentTimeMillis();
        }
        LOG.debug("Job " + id + " completed with status " + jobState.toString());
        // As before the loop, a job that ended in EXCEPTION is logged and the method returns
        // normally.
        if (jobState == JobStatus.State.EXCEPTION) {
            String message = "Job aborted with exception: " + status.getException();
            LOG.error(message);
            return;
        } else {
            return;
        }
    }

    @Override
    public void waitJobStarted(String id) throws Exception {
        // default: 10 second time limit
        waitJobStarted(id, 10000);
    }

    @Override
    public void waitJobStarted(String id, long timeLimit) throws Exception {
        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        long endTime = startTime + timeLimit;
        // Polls every 100 ms, so a 5000 ms limit gives about 50 checks. A limit of zero or less
        // polls until the job starts.
        long sleepInterval = 100;
        while (true) {
            if ((timeLimit > 0) && (currentTime >= endTime)) {
                // timeout
                break;
            }
            // jobHasStarted is false for an unknown id, so waiting on a job that was never
            // registered ends in the timeout exception.
            if (jobHasStarted(id)) {
                return;
            } else {
                LOG.debug("Sleeping for " + sleepInterval + " ms waiting for job " + id + " to start");
                Thread.sleep(sleepInterval);
            }
            currentTime = System.currentTimeMillis();
        }
        String message = "Job " + id + " did not start within " + timeLimit + " ms";
        LOG.error(message);
        throw new Exception(message);
    }

    public final void assureJobNotRunning(ConnectorJob state) throws JobStateException {
        if (state == null)
            return;
        // These five states mean the job is still in progress, so the check throws with the state
        // name and job id; a null job and every other state pass.
        switch (state.getJobStatus().getState()) {
            case RUNNING:
            case STARTING:
            case STOPPING:
            case FINISHING:
            case ABORTING:
                throw new JobStateException(state.getJobStatus().getState().toString(), Collections.singletonList(state.getId()));
            default:
                break;
        }
    }

    public ConnectorJob getJob(String dsId) {
        return jobManager.get(dsId);
    }

    public void updateDataSource(DataSource ds) throws Exception {
        dataSourceManager.updateDataSource(ds);
    }

    protected final void assureNotClosing(String collection) throws Exception {
        // The message names the collection, or all collections when collection is null.
        if (isClosing(collection)) {
            throw new Exception(getClass().getSimpleName() + " is closing " +
                    (collection != null ? "collection '" + collection + "'." : "all collections."));
        }
    }

    /**
     * Loads the connector class from the configuration, wires it with a delegate and configures its
     * datasource types, job class, database class, pipeline and listeners.
     */
    public static Connector createConnector(Injector injector, ConnectorConfig cfg,
                                                 ConnectorLoader cl,
                                                 DataSourceManager dataSourceManager,
                                                 DataSourceHistory history) throws Exception {
        // A connector class that cannot be loaded makes the method return null instead of
        // throwing.
        Class<? extends Connector> clazz = null;
        try {
            clazz = (Class<? extends Connector>) Class.forName(cfg.getConnectorClass(), true, cl);
        } catch (Throwable t) {
            LOG.warn("Initialization of connector '" + cfg.getName() + "' failed: " + t.toString(), t);
            return null;
        }
        Connector connector = injector.getInstance(clazz);
        // The delegate is created before the job and database classes are set below, so it reads
        // them from the connector only when jobs or databases are created later.
        connector.setDelegate(new DefaultConnectorDelegate(connector, injector, dataSourceManager, history));
        connector.setConnectorLoader(cl);
        connector.setConfig(cfg);
        // init runs here before datasource types, job and database classes, pipeline and listeners
        // are set, and runs again at the end once they are.
        connector.init();
        // Each datasource-type class that fails to load or instantiate is logged and skipped, so
        // the connector starts without that type.
        for (Map.Entry<String, String> e : cfg.getTypes().entrySet()) {
            String clazzName = e.getValue();
            Class<? extends DataSourceType> clz = null;
            DataSourceType type = null;
            try {
                clz = (Class<? extends DataSourceType>) Class.forName(clazzName, true, cl);
                type = injector.getInstance(clz);
                connector.registerDataSourceType(e.getKey(), type);
            } catch (Throwable ex) {
                LOG.warn("Invalid DataSourceType class for type " + cfg.getName() + "/" + e.getKey() + " (" +
                        ex.toString() + "), skipping...", ex);
            }
        }
        // A missing or unloadable job class is fatal, since createConnectorJob needs it for every
        // job.
        if (cfg.getJobClass() == null) {
            throw new RuntimeException("ConnectorJob class not configured in " + connector.getClass().getName() +
                    " - application error!");
        }
        try {
            connector.jobClass = (Class<? extends ConnectorJob>) Class.forName(cfg.getJobClass(), true, cl);
        } catch (Throwable t) {
            throw new RuntimeException("ConnectorJob class configuration error, config=" +
                    cfg, t);
        }
        final String dbType = (String) cfg.getDbConfig().get("type");
        if (dbType == null) {
            // With no configured type, createConnectorDb builds a database only for datasources
            // whose own db property names a type.
            connector.dbClass = null;
        } else {
            try {
                connector.dbClass = Class.forName(dbType, true, cl);
            } catch (Throwable t) {
                LOG.warn("ConnectorDb class configuration error, using default noop DB, config=" +
                        cfg, t);
                // A type name that cannot be loaded falls back to MapDbConnectorDb.
                connector.dbClass = MapDbConnectorDb.class;
            }
        }
        connector.setPipeline(injector.getInstance(PipelineProcessor.class));
        // Each listener class is loaded, bound to the connector and added; a failing listener is
        // logged and left out.
        for (String listener : cfg.getListeners()) {
            try {
                final Class<? extends ConnectorListener> clz = (Class<? extends ConnectorListener>) Class.forName(listener, true, cl);
                final ConnectorListener conl = injector.getInstance(clz);
                conl.setConnector(connector);
                connector.addListener(conl);
            } catch (Throwable t) {
                LOG.warn("Invalid listener class " + listener + ", removing (" + t.toString() + ")");
            }
        }

        connector.init();
        return connector;
    }
}
