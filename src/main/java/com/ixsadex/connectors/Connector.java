/*
 * Exposes the connector API as a thin facade. Every public method except setDelegate forwards its
 * arguments to the ConnectorDelegate and returns that delegate's result or exception unchanged.
 * Pipeline, configuration, loader, jobs and data sources therefore all live in the delegate.
 * setDelegate must run before any other call, because the delegate field starts null and each
 * forwarding method dereferences it. The only logic of its own is the one-argument validate, which
 * works out the verify-access flag from the data source's properties before forwarding.
 */
package com.ixsadex.connectors;

import com.google.inject.Injector;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.delegate.ConnectorDelegate;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Connector that forwards all of its operations to a {@link ConnectorDelegate}.
 */

public class Connector {

  public Class<? extends ConnectorDb> dbClass;
  public Class<? extends ConnectorJob> jobClass;

  /**
   * Set only through setDelegate. It holds all the state that the getters and setters below read
   * and write, so replacing it swaps the connector's configuration, pipeline and jobs at once.
   */
  private ConnectorDelegate delegate;

  /**
   * Reads the pipeline from the delegate, so a value passed to setPipeline is seen here only while
   * the same delegate stays in place.
   */
  public PipelineProcessor getPipeline() {
    return delegate.getPipeline();
  }

  public void setPipeline(PipelineProcessor pipeline) {
    delegate.setPipeline(pipeline);
  }

  public void registerDataSourceType(String type, DataSourceType dsType) {
    delegate.registerDataSourceType(type, dsType);
  }

  public void init() {
    delegate.init();
  }

  /**
   * Returns the connector configuration.
   */
  public ConnectorConfig getConfig() {
    return delegate.getConfig();
  }

  public void setConfig(ConnectorConfig connectorConfig) {
    delegate.setConfig(connectorConfig);
  }

  public ConnectorLoader getConnectorLoader() {
    return delegate.getConnectorLoader();
  }

  public void setConnectorLoader(ConnectorLoader connectorLoader) {
    delegate.setConnectorLoader(connectorLoader);
  }

  public Injector getInjector() {
    return delegate.getInjector();
  }

  public void resetAll(String collection) throws Exception {
    delegate.resetAll(collection);
  }

  /**
   * Takes the pipeline as an argument rather than reading getPipeline, so a job can be started
   * with a pipeline other than the connector-wide one; the returned string comes from the
   * delegate.
   */
  public String startJob(String id, PipelineProcessor pipeline) throws Exception {
    return delegate.startJob(id, pipeline);
  }

  public void stopJob(String id) throws Exception {
    delegate.stopJob(id);
  }

  public void abortJob(String id) throws Exception {
    delegate.abortJob(id);
  }

  public JobStatus getJobStatus(String crawlJobId) throws Exception {
    return delegate.getJobStatus(crawlJobId);
  }

  public boolean removeJob(String id) throws ConnectorException {
    return delegate.removeJob(id);
  }

  public List<JobStatus> listJobs() throws Exception {
    return delegate.listJobs();
  }

  public ConnectorJob getConnectorJob(String id) {
    return delegate.getConnectorJob(id);
  }

  public boolean jobIsActive(String id) {
    return delegate.jobIsActive(id);
  }

  public boolean jobHasStarted(String id) throws Exception {
    return delegate.jobHasStarted(id);
  }

  public void waitJobStarted(String id) throws Exception {
    delegate.waitJobStarted(id);
  }

  /**
   * Same as the one-argument overload but hands startTimeLimit to the delegate; the one-argument
   * form leaves any limit to the delegate.
   */
  public void waitJobStarted(String id, long startTimeLimit) throws Exception {
    delegate.waitJobStarted(id, startTimeLimit);
  }

  /**
   * Tries to reach the source unless the data source's "verify_access" is false.
   */
  public DataSource validate(DataSource dataSource) throws DatasourceValidationException {
    // Verifies access unless the property is exactly Boolean.FALSE. A missing property (null)
    // gives true and Boolean.TRUE gives true. The string "false" also gives true, because it is
    // not equal to Boolean.FALSE.
    return validate(dataSource, !Boolean.FALSE.equals(dataSource.getProperty(ClassicConnectorsConstants.P_VERIFY_ACCESS)));
  }

  public DataSource validate(DataSource dataSource, boolean verifyAccess)
      throws DatasourceValidationException {
    return delegate.validate(dataSource, verifyAccess);
  }

  public Map<String, DataSourceType> getDataSourceTypes() {
    return delegate.getDataSourceTypes();
  }

  public void setClosing(String collection, boolean value) {
    delegate.setClosing(collection, value);
  }

  public void reset(String dsId) throws Exception {
    delegate.reset(dsId);
  }

  public void close() throws Exception {
    delegate.close();
  }

  public List<String> close(String collection, boolean dryRun) throws Exception {
    return delegate.close(collection, dryRun);
  }

  public boolean jobExists(String jobId) {
    return delegate.jobExists(jobId);
  }

  public ConnectorDb getConnectorDb(String dsId) throws ExecutionException {
    return delegate.getConnectorDb(dsId);
  }

  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
    return delegate.buildSecurityFilter(ds, subject);
  }

  public void addListener(ConnectorListener connectorListener) {
    delegate.addListener(connectorListener);
  }

  public DataSource getDataSource(String dsId) throws Exception {
    return delegate.getDataSource(dsId);
  }

  public List<DataSource> getDataSources(String collection) throws Exception {
    return delegate.getDataSources(collection);
  }

  public ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor pipeline) throws Exception {
    return delegate.createConnectorJob(ds, pipeline);
  }

  public void assureJobNotRunning(ConnectorJob state) throws JobStateException {
    delegate.assureJobNotRunning(state);
  }

  /**
   * Protected, so only subclasses and classes in this package reach the delegate's per-data-source
   * job lookup through this method.
   */
  protected ConnectorJob getJob(String dsId) {
    return delegate.getJob(dsId);
  }

  /**
   * Must be called before any forwarding method. A later call replaces the delegate, and with it
   * every job and setting held there.
   */
  public void setDelegate(ConnectorDelegate delegate) {
    this.delegate = delegate;
  }

  public void updateDataSource(DataSource ds) throws Exception {
    delegate.updateDataSource(ds);
  }

}
