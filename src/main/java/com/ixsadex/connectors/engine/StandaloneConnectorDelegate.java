/*
 * Adapts the connector delegate interface to a single in-process run. Every job lookup returns the
 * one job given at construction. Only the data source type named in the config is reported. A
 * MapDB crawl database is opened in a directory for each connector type and data source id.
 * Lifecycle, job control, listing and validation calls here return null or false or have no
 * effect.
 */
package com.ixsadex.connectors.engine;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Injector;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.db.impl.MapDbConnectorDb;
import com.ixsadex.connectors.delegate.ConnectorDelegate;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.job.DefaultConnectorJob;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class StandaloneConnectorDelegate implements ConnectorDelegate {
  /**
   * Returned by getConfig and passed to each crawl database init. setConfig leaves it unchanged,
   * so the instance from construction stays in use.
   */
  private final ConnectorConfig connectorConfig;
  private final Injector injector;
  /**
   * The one job that every job lookup returns. createConnectorJob, getConnectorJob and getJob
   * ignore their id or data source arguments and hand this back, so every caller shares its state.
   */
  private final DefaultConnectorJob defaultConnectorJob;
  /**
   * Passed to MapDbConnectorDb.init in getConnectorDb. The engine wires it as the same connector
   * that holds this delegate.
   */
  private final Connector connector;
  /**
   * Supplies the connector type used in crawl paths, and the type key and definition reported by
   * getDataSourceTypes.
   */
  private final StandaloneEngineConfig config;

  public StandaloneConnectorDelegate(
      ConnectorConfig connectorConfig, Injector injector,
      DefaultConnectorJob defaultConnectorJob, Connector connector,
      StandaloneEngineConfig config) {
    this.connectorConfig = connectorConfig;

    this.injector = injector;
    this.defaultConnectorJob = defaultConnectorJob;
    this.connector = connector;
    this.config = config;
  }

  @Override
  public PipelineProcessor getPipeline() {
    return null;
  }

  @Override
  public void setPipeline(PipelineProcessor pipeline) {

  }

  @Override
  public void registerDataSourceType(String type, DataSourceType def) {

  }

  @Override
  public void init() {

  }

  @Override
  public ConnectorConfig getConfig() {
    return connectorConfig;
  }

  @Override
  public void setConfig(ConnectorConfig connectorConfig) {

  }

  @Override
  public ConnectorLoader getConnectorLoader() {
    return null;
  }

  @Override
  public void setConnectorLoader(ConnectorLoader connectorLoader) {

  }

  @Override
  public Injector getInjector() {
    return injector;
  }

  @Override
  public void resetAll(String collection) throws Exception {

  }

  @Override
  public String startJob(String id, PipelineProcessor pipeline) throws Exception {
    return null;
  }

  @Override
  public void stopJob(String id) throws Exception {

  }

  @Override
  public void abortJob(String id) throws Exception {

  }

  @Override
  public JobStatus getJobStatus(String crawlJobId) throws Exception {
    return null;
  }

  /**
   * Ignores both the data source and the pipeline argument. The returned job keeps the pipeline it
   * was constructed or initialised with.
   */
  @Override
  public ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor otherPipeline) throws Exception {
    return defaultConnectorJob;
  }

  @Override
  public boolean removeJob(String id) throws ConnectorException {
    return false;
  }

  @Override
  public List<JobStatus> listJobs() throws Exception {
    return null;
  }

  @Override
  public ConnectorJob getConnectorJob(String id) {
    return defaultConnectorJob;
  }

  @Override
  public boolean jobIsActive(String id) {
    return false;
  }

  @Override
  public boolean jobHasStarted(String id) throws Exception {
    return false;
  }

  @Override
  public void waitJob(String id) throws Exception {

  }

  @Override
  public void waitJob(String id, int timeLimit) throws Exception {

  }

  @Override
  public void waitJob(String id, int timeLimit, int sleepInterval) throws Exception {

  }

  @Override
  public void waitJobStarted(String id) throws Exception {

  }

  @Override
  public void waitJobStarted(String id, long startTimeLimit) throws Exception {

  }

  @Override
  public DataSource validate(DataSource dataSource, boolean verifyAccess) throws DatasourceValidationException {
    return null;
  }

  /**
   * Builds a fresh single-entry map on each call, keyed by the config type. registerDataSourceType
   * adds nothing to it, so a type registered through that call is not reported here. Callers may
   * change the returned map without affecting later calls.
   */
  @Override
  public Map<String, DataSourceType> getDataSourceTypes() {
    Map<String, DataSourceType> dataSourceTypes = new HashMap<>();
    dataSourceTypes.put(config.getConfigType(), config.getDataSourceType());

    return dataSourceTypes;
  }

  @Override
  public void setClosing(String collection, boolean value) {
  }

  @Override
  public void reset(String dsId) throws Exception {

  }

  @Override
  public void close() throws Exception {

  }

  @Override
  public List<String> close(String collection, boolean dryRun) throws Exception {
    return null;
  }

  @Override
  public boolean jobExists(String jobId) {
    return false;
  }

  /**
   * Opens a crawl database for one data source after making sure its directory exists. For
   * example, with connector type web and dsId ds1 the directory is CONNECTORS_CRAWLDB_DIR/web/ds1.
   */
  @Override
  public ConnectorDb getConnectorDb(String dsId) throws ExecutionException {
    File crawlDbPath = Paths.get(
        ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR,
        config.getConnectorType(),
        dsId).toFile();

    // mkdirs also creates missing parent directories. A false result is reported as an unchecked
    // RuntimeException rather than the declared ExecutionException.
    if (!crawlDbPath.exists()) {
      boolean created = crawlDbPath.mkdirs();
      if (!created) {
        throw new RuntimeException("Crawl path does not exist and it could not be created: " + crawlDbPath);
      }
    }

    // The constructor gets the base crawl directory with a trailing separator, not the per-source
    // path built above. The data source id reaches the database only through init, together with
    // the connector, the config and an empty option map.
    MapDbConnectorDb res = new MapDbConnectorDb(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator);
    res.init(this.connector, connectorConfig, dsId, ImmutableMap.of());
    return res;
  }

  @Override
  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
    return null;
  }

  @Override
  public void addListener(ConnectorListener connectorListener) {

  }

  @Override
  public DataSource getDataSource(String dsId) throws Exception {
    return null;
  }

  @Override
  public List<DataSource> getDataSources(String collection) throws Exception {
    return null;
  }

  @Override
  public void assureJobNotRunning(ConnectorJob state) throws JobStateException {

  }

  /**
   * Like getConnectorJob, this returns the shared job for any data source id, including ids never
   * used before.
   */
  @Override
  public ConnectorJob getJob(String dsId) {
    return defaultConnectorJob;
  }

  @Override
  public void updateDataSource(DataSource ds) throws Exception {

  }
}
