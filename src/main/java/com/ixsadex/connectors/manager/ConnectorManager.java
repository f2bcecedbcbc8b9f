/*
 * Declares the connector service's operations: registering and looking up connectors, validating
 * and storing data sources, starting, listing and stopping jobs, and reading or removing run
 * history. ConnectorsMain shows the usual order of calls. It checks exists, then adds or updates
 * the data source with validation. It looks up the connector by name, calls startJob, and then
 * reads getHistory to see the run recorded.
 */
package com.ixsadex.connectors.manager;

import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The connector service: its connectors, data sources, jobs and their history.
 */
public interface ConnectorManager {

  String getVersion();

  ServiceStatus getServiceStatus();

  Set<String> getConnectorTypes();

  ConnectorConfig getConnectorConfig(String connector);

  Connector getConnector(String connector);

  Collection<Connector> getConnectorsValues();

  Connector initConnector(ConnectorConfig cfg, ConnectorLoader cl) throws Exception;

  DataSource validateDataSource(DataSource input, boolean removeUnknown, boolean verifyAccess)
      throws DatasourceValidationException;

  void setClosing(String connector, String collection, boolean value) throws Exception;

  List<String> close(String connectorType, String collection, boolean dryRun) throws Exception;

  /**
   * The pipeline may be null; ConnectorsMain always passes null and passes the stored copy of the
   * data source.
   */
  Map<String, Object> startJob(DataSource ds, Connector controller, @Nullable PipelineProcessor pipeline)
      throws Exception;

  List<Map<String, Object>> listJobs(String connectorType) throws Exception;

  JobStatus getStatus(String jobId) throws Exception;

  List<com.ixsadex.connectors.Error> finishAllJobs(String connectorType, String collection, boolean abort, long wait);

  /**
   * With validate set to true, ConnectorsMain expects a DatasourceValidationException for an
   * invalid data source and reports it instead of starting a job.
   */
  DataSource addDataSource(DataSource ds, boolean validate) throws Exception;

  /**
   * ConnectorsMain uses this to choose between updateDataSource and addDataSource.
   */
  boolean exists(String dsId) throws Exception;

  DataSource getDataSource(String dsId) throws Exception;

  List<DataSource> getDataSources(String collection) throws Exception;

  void removeDataSource(String dsId, boolean force) throws Exception;

  boolean updateDataSource(DataSource ds, boolean validate) throws Exception;

  boolean stopJob(String jobId, boolean abort, long waitTime) throws Exception;

  /**
   * ConnectorsMain passes a data source id as the key and polls the size of this list to learn
   * that a new run has been recorded.
   */
  List<Map<String, Object>> getHistory(String key);

  Map<String, Object> getCumulativeHistory(String key);

  void removeHistory(String key);

  SecurityFilter buildSecurityFilter(String dsId, Subject subject) throws Exception;

  SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception;

  void deleteOutputData(String dsId) throws UnsupportedOperationException, Exception;

  ConnectorDb getConnectorDb(String dsId) throws Exception;

  Map<String, Connector> getControllers();

  File getPluginsDir();
}
