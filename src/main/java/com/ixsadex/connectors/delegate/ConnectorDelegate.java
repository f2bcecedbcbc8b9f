/*
 * Declares the operations callers use to drive connectors: wiring a pipeline, config and loader,
 * registering data source types, running jobs by id, validating and looking up data sources, and
 * closing or resetting per-data-source ConnectorDbs. It holds no state; ConnectorJob, DataSource
 * and ConnectorDb are the types passed between its methods.
 */
package com.ixsadex.connectors.delegate;

import com.google.inject.Injector;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.db.ConnectorDb;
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

public interface ConnectorDelegate {

  // getters and setters
  PipelineProcessor getPipeline();
  void setPipeline(PipelineProcessor pipeline);
  void registerDataSourceType(String connectorName, DataSourceType connectorDsType);
  void init();

  ConnectorConfig getConfig();
  void setConfig(ConnectorConfig config);

  // allows supplying a different connector loader instance
  ConnectorLoader getConnectorLoader();
  void setConnectorLoader(ConnectorLoader connectorLoader);

  Injector getInjector();

  // core job operations
  void resetAll(String dataSourceId) throws Exception;
  /**
   * The pipeline is passed on each call, alongside the one set with setPipeline, and a String is
   * returned.
   */
  String startJob(String jobId, PipelineProcessor pipeline) throws Exception;
  void stopJob(String jobId) throws Exception;
  void abortJob(String jobId) throws Exception;
  JobStatus getJobStatus(String jobId) throws Exception;

  ConnectorJob createConnectorJob(DataSource dataSource, PipelineProcessor pipeline) throws Exception;
  boolean removeJob(String jobId) throws ConnectorException;
  List<JobStatus> listJobs() throws Exception;
  ConnectorJob getConnectorJob(String jobId);
  boolean jobIsActive(String jobId);
  boolean jobHasStarted(String jobId) throws Exception;
  /**
   * The waitJob overloads differ only in whether a timeout and a check interval are given, both as
   * ints, while waitJobStarted takes its timeout as a long.
   */
  void waitJob(String jobId) throws Exception;
  void waitJob(String jobId, int checkInterval) throws Exception;
  void waitJob(String jobId, int timeout, int checkInterval) throws Exception;
  void waitJobStarted(String jobId) throws Exception;
  void waitJobStarted(String jobId, long timeout) throws Exception;

  /**
   * Returns a DataSource and signals failure with DatasourceValidationException rather than a
   * result flag.
   */
  DataSource validate(DataSource dataSource, boolean updateStore) throws DatasourceValidationException;
  Map<String, DataSourceType> getDataSourceTypes();

  // close ConnectorDb
  void setClosing(String dataSourceId, boolean wait);
  void reset(String dataSourceId) throws Exception;
  void close() throws Exception;
  /**
   * Closing one data source returns a list of Strings, and interruptJob chooses whether a running
   * job is interrupted.
   */
  List<String> close(String dataSourceId, boolean interruptJob) throws Exception;

  boolean jobExists(String jobId);

  /**
   * Looks up the ConnectorDb by job id rather than data source id, and declares ExecutionException
   * from java.util.concurrent.
   */
  ConnectorDb getConnectorDb(String jobId) throws ExecutionException;

  // extension points
  SecurityFilter buildSecurityFilter(DataSource ds, Subject user) throws Exception;
  void addListener(ConnectorListener listener);

  // helpers
  DataSource getDataSource(String id) throws Exception;

  List<DataSource> getDataSources(String name) throws Exception;

  // used for coordinating Job operations with possibly concurrent operations, such as updating its own state
  void assureJobNotRunning(ConnectorJob job) throws JobStateException;
  ConnectorJob getJob(String jobId);
  void updateDataSource(DataSource existingDs) throws Exception;
}
