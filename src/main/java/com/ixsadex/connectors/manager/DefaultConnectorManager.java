/*
 * Routes connector, data source, job and history operations to a connector registry, a data source
 * manager and a history store. Data sources are stored by the manager, and each names a connector
 * type that the registry resolves before the manager validates, runs, stops, resets or deletes
 * anything for it. A job id is the id of its data source: status lookups first load the data
 * source by that id, then ask each registered connector whether it knows the job, and fall back to
 * stored history. Several operations take a null connector type to mean every registered
 * connector. Job-related calls run inside a log thread context built from the data source, which
 * tags the log lines written in between.
 */
package com.ixsadex.connectors.manager;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.datasource.DataSourceTypeValidator;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.exception.JobStateNotFoundException;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.pipeline.PipelineUtils;
import com.ixsadex.connectors.registry.ConnectorRegistry;
import com.ixsadex.connectors.utils.ConnectorUtils;
import com.ixsadex.connectors.utils.JobContext;
import com.ixsadex.connectors.utils.RandomId;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.plugin.exceptions.PluginManagerExceptions;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.logging.log4j.CloseableThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton bound as the ConnectorManager implementation, so the registry, data source manager and
 * history store it holds are shared by every caller.
 */
@Singleton
@AutoBindSingleton(baseClass = ConnectorManager.class)
public class DefaultConnectorManager implements ConnectorManager {

  /**
   * Named after the ConnectorManager interface, so log output appears under that category and not
   * under this class.
   */
  private static transient Logger LOG = LoggerFactory.getLogger(ConnectorManager.class);

  private final ConnectorRegistry connectorRegistry;
  private final DataSourceManager dataSourceManager;
  private final DataSourceHistory history;
  /**
   * Random id made once in the constructor, so each instance reports its own value through
   * getVersion.
   */
  private final String version;
  /**
   * Starts as ok with the message "started"; no method shown here changes it afterwards.
   */
  private final ServiceStatus serviceStatus;

  @Inject
  public DefaultConnectorManager(ConnectorRegistry connectorRegistry, DataSourceManager dataSourceManager, DataSourceHistory history) {
    this.connectorRegistry = connectorRegistry;
    this.dataSourceManager = dataSourceManager;
    this.history = history;

    version = RandomId.create();
    serviceStatus = new ServiceStatus(ServiceStatus.Status.ok, "", null);
    serviceStatus.addMessage("started");
  }

  @WhenReady
  public void dummyInit(DataSourceHistory history, DataSourceManager dsManager) {

  }

  /**
   * Loads stored data sources through the data source manager and passes this manager along for
   * back-compat checks. Any exception is logged as a warning and swallowed, so a failed load
   * leaves the service running with whatever the manager holds.
   */
  public void init(DataSourceHistory history, DataSourceManager dsManager) {
    // load any existing data sources and back-compat checks
    String msg = "Initiating data source loading and back-compat verification...";
    LOG.info(msg);
    try {
      int cnt = dataSourceManager.initialLoad(this);
      // The first count is every data source the manager holds, including those whose connector is
      // not registered; cnt is the number that initialLoad reports as verified.
      msg = dataSourceManager.getDataSources().size() + " data sources loaded, " + cnt + " data sources verified.";
      LOG.info(msg);
    } catch (Exception e) {
      msg = "Initial load of data sources failed";
      LOG.warn(msg, e);
    }
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public ServiceStatus getServiceStatus() {
    return serviceStatus;
  }

  @Override
  public Set<String> getConnectorTypes() {
    return connectorRegistry.getConnectors().keySet();
  }

  @Override
  public ConnectorConfig getConnectorConfig(String connector) {
    Connector cc = connectorRegistry.get(connector);
    if (cc == null) return null;

    return cc.getConfig();
  }

  @Override
  public Connector getConnector(String connector) {
    return connectorRegistry.get(connector);
  }

  @Override
  public Collection<Connector> getConnectorsValues() {
    return connectorRegistry.getConnectors().values();
  }

  @Override
  public Connector initConnector(ConnectorConfig cfg, ConnectorLoader cl) throws Exception {
    return connectorRegistry.initConnector(cfg, cl);
  }

  /**
   * Returns the connector's map of data source types keyed by type name; an unknown connector type
   * throws a plain Exception.
   */
  public Map<String, DataSourceType> getConnectorSchemaTypes(String crawlerType) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("getConnectorSchemaTypes(" + crawlerType + ")");
    Connector cc = connectorRegistry.get(crawlerType);
    if (cc == null) {
      throw new Exception("Crawler controller '" + crawlerType + "' not found.");
    }
    return cc.getDataSourceTypes();
  }

  public DataSourceType getConnectorSchemaType(String crawlerType, String schemaType) throws Exception {
    if (LOG.isDebugEnabled()) {
      LOG.debug("getConnectorSchemaType(" + crawlerType + ", " + schemaType + ")");
    }
    Connector cc = connectorRegistry.get(crawlerType);
    if (cc == null) {
      throw new Exception("Crawler controller '" + crawlerType + "' not found.");
    }
    // Unlike an unknown connector, an unknown schema type does not throw; the map lookup just
    // yields null.
    DataSourceType dsType = cc.getDataSourceTypes().get(schemaType);
    return dsType;
  }

  @Override
  public DataSource validateDataSource(DataSource input, boolean removeUnknown, boolean verifyAccess) throws DatasourceValidationException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("validateDataSource(" + input + "," + removeUnknown + ")");
    }
    String connectorType = input.getConnector();
    Connector cc;
    // A null connector name skips the lookup and is reported as the same "not found" validation
    // error as an unknown name.
    cc = connectorType != null ? connectorRegistry.get(connectorType) : null;

    if (cc == null) {
      throw new DatasourceValidationException("Connector '" + connectorType + "' not found.", new ValidationError("connector", connectorType, "value.not.allowed"));
    }

    String dsType = input.getType();
    DataSourceType spec = dsType != null ? cc.getDataSourceTypes().get(dsType) : null;
    if (spec == null) {
      throw new DatasourceValidationException("Data source type '" + dsType + "' in connector '" + connectorType + "' not found.", new ValidationError("type", dsType, "value.not.allowed"));
    }

    ObjectType schema;
    // The schema to check against is the "properties" entry nested in the type's schema, cast to
    // ObjectType. With no schema an empty object type is used, so removeUnknown then clears every
    // input property.
    if (spec.getSchema() != null)
      schema = (ObjectType) spec.getSchema().getProperties().get("properties");
    else
      schema = ObjectType.create();

    if (removeUnknown) {
      // The keys are copied first because setProperty changes the same property map that is being
      // looped over.
      Set<String> keys = new HashSet<>(input.getProperties().keySet());
      for (String s : keys) {
        if (!schema.getProperties().containsKey(s)) {
          input.setProperty(s, null);
        }
      }
    }

    List<ValidationError> errors = null;

    // validate using DataSourceType and its schema
    if (schema.getProperties().get("verify_access") != null && !verifyAccess) {
      // disable remote validation and treat it as OK
      input.setProperty("verify_access", false);
    }

    DataSource ds = null;
    try {
      // Only the error list is kept from a failed validation. When that list is null or empty, the
      // exception is rethrown as is.
      ds = cc.validate(input);
    } catch (DatasourceValidationException dse) {
      errors = dse.getErrors();
      if (errors == null || errors.isEmpty()) {
        throw dse;
      }
    }

    // Reached only when the caught exception carried errors; they are rethrown in a new exception
    // with the generic message "validation errors".
    if (errors != null && !errors.isEmpty()) {
      throw new DatasourceValidationException("validation errors", errors);
    }
    // The connector's result may not carry the verify_access value set on the input, so it is
    // copied onto the returned data source whenever the schema declares it.
    if (schema.getProperties().get("verify_access") != null) {
      Object v = input.getProperty("verify_access");
      if (v != null) {
        ds.setProperty("verify_access", v);
      }
    }
    return ds;
  }

  @Override
  public void setClosing(String connector, String collection, boolean value) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("setClosing(" + connector + "," + collection + "," + value + ")");

    if (connector == null) {
      final Collection<Connector> connectors = connectorRegistry.getConnectors().values();
      for (Connector cc : connectors) {
        cc.setClosing(collection, value);
      }
    } else {
      Connector cc = connectorRegistry.get(connector);
      if (cc == null) {
        throw new Exception("Connector '" + connector + "' not found.");
      }

      cc.setClosing(collection, value);
    }
  }

  public Map<String, Object> reset(String connector, String collection, String dsId) throws Exception {
    // The log context is built from a lookup of dsId, which can be null; the same data source is
    // looked up again below.
    try (CloseableThreadContext.Instance ctx = CloseableThreadContext.putAll(JobContext.builder().withDatasource(getDataSource(dsId)).build())) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("reset(" + connector + "," + collection + "," + dsId + ")");
      }

      // When dsId names a stored data source, its own connector replaces the connector argument.
      // For example, reset(null, "c1", "ds9") with ds9 on connector "web" resets only "web", and
      // with the key "ds9".
      if (dsId != null) {
        // take over the value of controller ID from the data source
        DataSource ds = getDataSource(dsId);
        if (ds != null) {
          connector = ds.getConnector();
        }
      }

      // With no connector resolved, every connector is reset. Each one gets dsId when it is given,
      // otherwise the collection, so an unknown dsId is sent to all connectors.
      if (connector == null) {
        final Collection<Connector> connectors = connectorRegistry.getConnectors().values();
        for (Connector cc : connectors) {
          if (dsId == null) {
            cc.reset(collection);
          } else {
            cc.reset(dsId);
          }
        }
      } else {
        Connector cc = connectorRegistry.get(connector);
        if (cc == null) {
          throw new Exception("Connector '" + connector + "' not found.");
        }

        if (dsId == null) {
          cc.reset(collection);
        } else {
          cc.reset(dsId);
        }
      }
      // TODO: possibly restart the job for dsId
      return Collections.emptyMap();
    }
  }

  /**
   * Same connector selection as setClosing: null means every registered connector, an unknown name
   * throws.
   */
  public Map<String, Object> resetAll(String connector, String collection) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("resetAll(" + connector + "," + collection + ")");

    if (connector == null) {
      final Collection<Connector> connectors = connectorRegistry.getConnectors().values();
      for (Connector cc : connectors) {
        cc.resetAll(collection);
      }
    } else {
      Connector cc = connectorRegistry.get(connector);
      if (cc == null) {
        throw new Exception("Connector '" + connector + "' not found.");
      }

      cc.resetAll(collection);
    }

    return Collections.emptyMap();
  }

  @Override
  public List<String> close(String connectorType, String collection, boolean dryRun) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("close(" + connectorType + "," + collection + "," + dryRun + ")");

    // For all connectors, the ids each one closed (or would close in a dry run) are joined into
    // one new list; a single connector's list is returned as it comes.
    if (connectorType == null) {
      List<String> res = new ArrayList<>();
      final Collection<Connector> connectors = connectorRegistry.getConnectors().values();
      for (Connector cc : connectors) {
        res.addAll(cc.close(collection, dryRun));
      }
      return res;
    } else {
      Connector cc = connectorRegistry.get(connectorType);
      if (cc == null) {
        throw new Exception("Connector '" + connectorType + "' not found.");
      }

      return cc.close(collection, dryRun);
    }
  }

  @Override
  public Map<String, Object> startJob(DataSource ds, Connector controller, @Nullable PipelineProcessor pipeline) throws Exception {
    JobStatus status = null;

    try (CloseableThreadContext.Instance ctx = CloseableThreadContext.putAll(JobContext.builder().withDatasource(ds).build())) {
      status = ConnectorUtils.crawl(controller, ds, pipeline);
    }

    if (status == null) {
      return Collections.emptyMap();
    }
    return status.toMap();
  }

  /**
   * Resolves the connector from the stored data source's connector type and starts the job with no
   * pipeline processor. An unknown id throws before any lookup in the registry.
   */
  public Map<String, Object> startJob(String dsId) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("startJob(" + dsId + ")");
    DataSource ds = getDataSource(dsId);
    if (ds == null) {
      throw new Exception("Unknown datasource " + dsId);
    }

    Connector controller = connectorRegistry.get(ds.getConnector());
    return startJob(ds, controller, null);
  }

  @Override
  public List<Map<String, Object>> listJobs(String connectorType) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("listJobs(" + connectorType + ")");
    if (connectorType != null) {
      if (connectorRegistry.get(connectorType) == null) {
        throw PluginManagerExceptions.notFoundError("Connector '" + connectorType + "' not found.");
      }
    }

    // Each data source of the connector (of any, when none is given) is looked up by its id as a
    // job id. Data sources whose lookup throws or has no status are dropped rather than failing
    // the listing.
    List<Map<String, Object>> res = getDataSources().stream()
        .filter(datasource -> connectorType == null || connectorType.equals(datasource.getConnector())).map(datasource -> {
      try {
        return getStatus(datasource.getId());
      } catch (Exception e) {
        LOG.debug("Exception getting status", e);
        return null;
      }
    }).filter(status -> status != null).map(status -> status.toMap()).collect(Collectors.toList());
    return res;
  }

  @Override
  public JobStatus getStatus(String jobId) throws Exception {

    DataSource dataSource = getDataSource(jobId);
    if (dataSource == null) {
      LOG.warn(String.format("The job datasource '%s' was not found", jobId));
      throw new JobStateNotFoundException(String.format("The job datasource '%s' was not found", jobId), jobId);
    }

    try (CloseableThreadContext.Instance ctx = CloseableThreadContext.putAll(JobContext.builder().withDatasource(dataSource).build())) {
      if (LOG.isDebugEnabled())
        LOG.debug("getStatus(" + jobId + ")");

      final Collection<Connector> connectors = connectorRegistry.getConnectors().values();
      for (Connector cc : connectors) {
        if (cc.jobExists(jobId)) {
          JobStatus status = cc.getJobStatus(jobId);
          ConnectorJob connectorJob = cc.getConnectorJob(jobId);
          if (status != null) {
            JobStatus response = status.addPipelineStats(getPipelineStats(jobId));
            return checkJobStatus(response, connectorJob);
          }
          // Only the first connector that knows the job is consulted; the loop stops even when
          // that connector returned no status.
          break;
        }
      }
      return getJobStatusFromHistory(jobId);
    }
  }

  /**
   * Builds a status from the last entry in the job's history and attaches that entry's "pipeline"
   * map as pipeline stats; no history gives null.
   */
  private JobStatus getJobStatusFromHistory(String jobId) {
    List<Map<String, Object>> hist = history.getHistory(jobId);
    if (hist != null && !hist.isEmpty()) {
      Map<String, Object> lastStatus = hist.get(hist.size() - 1);
      Map<String, Object> pipelineStats = (Map<String, Object>) lastStatus.get("pipeline");
      return JobStatus.fromMap(lastStatus).addPipelineStats(pipelineStats);
    }

    return null;
  }

  /**
   * Takes the pipeline stats of the first connector that returns a job for this id. An empty map
   * is returned when none does, so callers never get null here.
   */
  public Map<String, Object> getPipelineStats(String jobId) throws Exception {
    ConnectorJob job = null;

    final Collection<Connector> connectors = connectorRegistry.getConnectors().values();
    for (Connector cc : connectors) {
      job = cc.getConnectorJob(jobId);
      if (job != null) {
        break;
      }
    }
    if (job == null) {
      return Collections.emptyMap();
    }
    return job.getPipelineStats();
  }

  @Override
  public List<com.ixsadex.connectors.Error> finishAllJobs(String connectorType, String collection, boolean abort, long wait) {
    if (LOG.isDebugEnabled())
      LOG.debug("finishAllJobs(" + connectorType + "," + collection + "," + abort + "," + wait + ")");

    return ConnectorUtils.finishAllJobs(connectorRegistry, connectorType, collection, abort, wait);
  }

  @Override
  public DataSource addDataSource(DataSource ds, boolean validate) throws Exception {
    if (ds.getId() == null) {
      throw new IOException("Data source id cannot be null.");
    }
    if (ds.getId().trim().isEmpty()) {
      throw new IOException("Data source id cannot be empty.");
    }
    if (dataSourceManager.getDataSource(ds.getId()) != null) {
      throw new IOException("Data source id '" + ds.getId() + "' already exists.");
    }

    if (LOG.isDebugEnabled())
      LOG.debug("addDataSource(" + ds + ")");

    // validate if it's possible to create it in a running controller
    Connector cc = connectorRegistry.get(ds.getConnector());
    if (cc == null) {
      throw new IOException("Connector type '" + ds.getConnector() + "' not present.");
    }
    DataSourceType spec = cc.getDataSourceTypes().get(ds.getType());
    if (spec == null) {
      throw new IOException("Data source type '" + ds.getType() + "' not present.");
    }
    // With validate the connector's validated copy is stored; without it only the type's initial
    // field mapping is applied to the given object.
    if (validate) {
      ds = cc.validate(ds);
    } else {
      DataSourceTypeValidator.setInitialFieldMapping(ds, spec);
    }
    dataSourceManager.addDataSource(ds);
    // The returned object is read back from the manager, so the caller gets the stored form, not
    // the instance that was passed in.
    ds = dataSourceManager.getDataSource(ds.getId());
    return ds;
  }

  @Override
  public boolean exists(String dsId) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("exists(" + dsId + ")");
    return dataSourceManager.getDataSource(dsId) != null;
  }

  @Override
  public DataSource getDataSource(String dsId) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("getDataSource(" + dsId + ")");

    DataSource ds;
    try {
      ds = dataSourceManager.getDataSource(dsId);
    } catch (Exception ex) {
      throw new Exception("Error while getting datasource from v3 connectors: " + ex);
    }

    if (ds == null) {
      LOG.trace("Data source id='" + dsId + "' not found in v3 connectors.");
    }

    return ds;
  }

  /**
   * Drops data sources whose connector type is not in the registry, so those of unloaded
   * connectors are hidden from listings and from listJobs.
   */
  public List<DataSource> getDataSources() throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("getDataSources()");

    return dataSourceManager.getDataSources().stream().filter(d -> connectorRegistry.exists(d.getConnector())).collect(Collectors.toList());
  }

  @Override
  public List<DataSource> getDataSources(String collection) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("getDataSources(" + collection + ")");

    return dataSourceManager.getDataSources(collection).stream().filter(d -> connectorRegistry.exists(d.getConnector())).collect(Collectors.toList());
  }

  @Override
  public void removeDataSource(String dsId, boolean force) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("removeDataSource(" + dsId + "," + force + ")");
    DataSource ds = getDataSource(dsId);
    if (ds == null) {
      throw new IOException("Data source id='" + dsId + "' not found.");
    }
    // validate if it's possible to delete it in a running controller
    Connector cc = connectorRegistry.get(ds.getConnector());
    if (cc == null) {
      throw new IOException("Connector type '" + ds.getConnector() + "' not present.");
    }
    if (cc.jobIsActive(dsId)) {
      if (!force) {
        throw new JobStateException("Job is still running, stop it first or use the 'force' parameter.", dsId);
      } else {
        cc.abortJob(dsId);
      }
    }
    dataSourceManager.removeDataSource(dsId);
    history.removeCheckpoint(dsId);
  }

  /**
   * Works on the unfiltered list for the collection and skips data sources with no registered
   * connector when checking jobs. With force, active jobs are aborted and removal goes ahead.
   * Without force, any active job stops the whole call before anything is removed. Checkpoints are
   * cleared only for the ids the manager reports as removed.
   */
  public List<String> removeDataSources(String collection, boolean force) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("removeDataSources(" + collection + "," + force + ")");
    List<DataSource> dss = dataSourceManager.getDataSources(collection);
    // check for locks and maybe force abort them
    List<String> running = new ArrayList<>();
    for (DataSource ds : dss) {
      Connector cc = connectorRegistry.get(ds.getConnector());
      if (cc == null) {
        continue;
      }
      if (cc.jobIsActive(ds.getId())) {
        if (force) {
          cc.abortJob(ds.getId());
        }
        running.add(ds.getId());
      }
    }

    if (!force && !running.isEmpty()) {
      throw new Exception("Some jobs are still running, and force==false: " + running);
    }

    List<String> res = dataSourceManager.removeDataSources(collection);
    for (String id : res) {
      history.removeCheckpoint(id);
    }
    return res;
  }

  @Override
  public boolean updateDataSource(DataSource ds, boolean validate) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("updateDataSource(" + ds + ")");

    // validate if it's possible to update it in a running controller
    Connector cc = connectorRegistry.get(ds.getConnector());
    if (cc == null) {
      throw new IOException("Connector type '" + ds.getConnector() + "' not present.");
    }
    DataSource oldDs = dataSourceManager.getDataSource(ds.getId());
    boolean exists = oldDs != null;
    if (!exists) {
      return false;
    } else {
      // persist the controller and schema type - changing them doesn't make sense
      String oldConnector = oldDs.getConnector();
      String oldType = oldDs.getType();
      if (!oldConnector.equals(ds.getConnector())) {
        throw new Exception("Can't change connector type from " + oldConnector + " to " + ds.getConnector());
      }
      if (!oldType.equals(ds.getType())) {
        throw new Exception("Can't change data source type from " + oldType + " to " + ds.getType());
      }

      unredactMap(oldDs.getProperties(), ds.getProperties());

      if (validate) {
        // throws exception if invalid / can't be updated
        ds = cc.validate(ds);
      }

      // only update if needed
      if (!oldDs.equals(ds)) {
        return dataSourceManager.updateDataSource(ds);
      }
      return false;
    }
  }

  /**
   * Replaces each redacted marker in the new properties with the stored value under the same key,
   * walking nested maps and id-matched list entries. For example, stored {password: "s3cr", auth:
   * {token: "t"}} and new {password: marker, auth: {token: marker}} give new {password: "s3cr",
   * auth: {token: "t"}}. A marker whose key has no stored value throws.
   */
  public static void unredactMap(Map<String, Object> oldProperties, Map<String, Object> newProperties) throws Exception {

    Set<String> newKeys = newProperties.keySet();
    for (String newKey : newKeys) {
      Object newValue = newProperties.get(newKey);

      Object oldValue = oldProperties.get(newKey);
      // A nested map with no stored counterpart is left as is, including any markers inside it.
      if (newValue instanceof Map) {
        if (oldValue == null) {
          continue;
        }
        unredactMap((Map<String, Object>) oldValue, (Map<String, Object>) newValue);
      } else if (newValue instanceof Collection && oldValue instanceof Collection) {
        Collection oldCollection = (Collection) oldValue;
        Collection newCollection = (Collection) newValue;

        // An empty list gives no element to inspect, so it is kept as sent.
        if (newCollection.isEmpty()) {
          // can't know what type of objects we are dealing with here
          continue;
        }
        Object newCollectionFirstValue = Iterables.get(newCollection, 0);

        // Check the object type of the first value, only unredact for collections of maps
        if (newCollectionFirstValue instanceof Map) {
          for (Object value : newCollection) {
            Map<String, Object> newMapValue = (Map<String, Object>) value;
            String id = (String) newMapValue.get("id");
            if (id == null) {
              continue;
            }
            Map<String, Object> oldMapValue = findIDInColl((String) newMapValue.get("id"), oldCollection);
            if (oldMapValue == null) {
              continue;
            }
            unredactMap(oldMapValue, (Map<String, Object>) newMapValue);
          }
        }
      } else if ("xXx-Redacted-xXx".equals(newValue)) {
        if (oldValue == null) {
          throw new Exception("Can't update redacted data source property " + newKey + " since it does not exist in the old definition");
        }
        // The marker is overwritten in place under an existing key.
        newProperties.put(newKey, oldProperties.get(newKey));
      }
    }
  }

  /**
   * Returns the first map in the collection whose "id" equals the given id, skipping anything that
   * is not a map. A NullPointerException during the search yields null.
   */
  private static Map<String, Object> findIDInColl(String id, Collection collection) {
    // A stored map lacking "id" does not match and the search goes on with later elements.
    try {
      return (Map<String, Object>) collection.stream()
                                             .filter(obj -> (obj instanceof Map))
                                             .filter(obj -> id.equals(((Map) obj).get("id")))
                                             .findFirst()
                                             .orElse(null);
    } catch (NullPointerException ex) {
      //NullPointerException on an unexpected element, return null
      return null;
    }
  }

  @Override
  public boolean stopJob(String jobId, boolean abort, long waitTime) throws Exception {
    try (CloseableThreadContext.Instance ctx = CloseableThreadContext.putAll(JobContext.builder().withDatasource(getDataSource(jobId)).build())) {
      if (LOG.isDebugEnabled())
        LOG.debug("stopJob(" + jobId + "," + abort + "," + waitTime + ")");

      Connector cc = null;
      for (Connector c : connectorRegistry.getConnectors().values()) {
        if (c.jobExists(jobId)) {
          cc = c;
          break;
        }
      }
      if (cc == null) {
        throw new Exception("Job id '" + jobId + "' not present.");
      }
      if (abort) {
        cc.abortJob(jobId);
      } else {
        cc.stopJob(jobId);
      }

      if (waitTime > 0) {
        ConnectorUtils.waitJob(cc, jobId, waitTime);
      }
      return true;
    }
  }

  @Override
  public List<Map<String, Object>> getHistory(String key) {
    if (LOG.isDebugEnabled())
      LOG.debug("getEvents(" + key + ")");
    return history.getHistory(key);
  }

  @Override
  public Map<String, Object> getCumulativeHistory(String key) {
    if (LOG.isDebugEnabled())
      LOG.debug("getCumulativeHistory(" + key + ")");
    return history.getCumulativeHistory(key);
  }

  @Override
  public void removeHistory(String key) {
    if (LOG.isDebugEnabled())
      LOG.debug("removeHistory(" + key + ")");
    history.removeHistory(key);
  }

  @Override
  public SecurityFilter buildSecurityFilter(String dsId, Subject subject) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("buildSecurityFilter(" + dsId + ", " + subject.getPrincipal() + ")");

    DataSource ds = getDataSource(dsId);
    if (ds == null) {
      throw new Exception("Unknown datasource " + dsId);
    }

    return buildSecurityFilter(ds, subject);
  }

  @Override
  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
    if (LOG.isDebugEnabled())
      LOG.debug("buildSecurityFilter(" + ds.getId() + ", " + subject.getPrincipal() + ")");

    Connector connector = connectorRegistry.get(ds.getConnector());
    SecurityFilter filter = connector.buildSecurityFilter(ds, subject);

    return filter;
  }

  @Override
  public void deleteOutputData(String dsId) throws UnsupportedOperationException, Exception {
    DataSource ds = getDataSource(dsId);
    if (ds == null) {
      throw new Exception("Unknown datasource " + dsId);
    }

    Connector connector = connectorRegistry.get(ds.getConnector());
    String datasourceField = Defaults.INSTANCE.getString(Defaults.Group.connectors, "field.data_source", "_lw_data_source_s");

    Context ctx = PipelineUtils.createContext(null, ds);
    connector.getPipeline().start(ctx);

    PipelineDocument del = new PipelineDocument();
    del.addCommand("delete_query", Collections.singletonMap("query", datasourceField + ":" + dsId));
    del.addCommand(Command.COMMAND_COMMIT);
    connector.getPipeline().process(del, ctx);

    connector.getPipeline().finish();
    connector.getPipeline().close();
  }

  @Override
  public ConnectorDb getConnectorDb(String dsId) throws Exception {
    DataSource ds = getDataSource(dsId);
    if (ds == null) {
      throw new Exception("Unknown datasource " + dsId);
    }

    Connector cc = connectorRegistry.get(ds.getConnector());
    if (cc == null) {
      throw new Exception("Unknown connector type: " + ds.getConnector());
    }
    ConnectorDb db = cc.getConnectorDb(dsId);
    if (db == null) {
      return null;
    }
    if (!db.isOpen()) {
      db.open();
    }
    return db;
  }

  /**
   * Clears only the history checkpoint; the data source definition and its history entries stay.
   */
  public void removeCheckpoint(String dsId) {
    history.removeCheckpoint(dsId);
  }

  public void addListener(ConnectorListener connectorListener) {
    // The listener is registered with the data source manager, not with the connectors.
    dataSourceManager.addListener(connectorListener);
  }

  public File getPluginsDir() {
    return connectorRegistry.getPluginsDir();
  }

  public File getBootstrapPluginsDir() {
    return connectorRegistry.getBootstrapPluginsDir();
  }

  public File getConnectorsResourceDir() {
    return connectorRegistry.getConnectorsResourceDir();
  }

  public void initRegistryForPluginDir(String connectorName, ConnectorLoader connectorLoader) {
    connectorRegistry.initRegistryForPluginDir(connectorName, connectorLoader);
  }

  public ConnectorConfig getConfig(String connectorName) {
    return connectorRegistry.getConfig(connectorName);
  }

  public ConnectorLoader getConnectorLoader(String connectorName) {
    return connectorRegistry.getConnectorLoader(connectorName);
  }

  public boolean remove(String connectorName) throws Exception {
    return connectorRegistry.remove(connectorName);
  }

  public File getTmpDir() {
    return connectorRegistry.getTmpDir();
  }

  /**
   * A new list is returned, so adding or removing entries does not touch the registry.
   */
  public List<Connector> getConnectors() {
    return Lists.newArrayList(connectorRegistry.getConnectors().values());
  }

  @Override
  public Map<String, Connector> getControllers() {
    // Returns the registry's own map, unlike getConnectors, which copies the values.
    return connectorRegistry.getConnectors();
  }

  // There is a rare edge case where the ConnectorJob has completed, but the PipelineProcessor has not finished which will result in data being missed
  // If this is the case, set the job status to FINISHING.
  public JobStatus checkJobStatus(JobStatus currentJobStatus, ConnectorJob connectorJob) {
    // Only a FINISHED status is checked. If the job's pipeline is not yet closed, a new status is
    // returned that matches the current one in every field except the state, which becomes
    // FINISHING. Any other state, or a closed pipeline, returns the status unchanged.
    if (currentJobStatus.getState().equals(JobStatus.State.FINISHED)) {
      if (connectorJob.getPipeline().isClosed()) {
        LOG.info("Job and PipelineProcessor finished");
        return currentJobStatus;
      }
      else
        LOG.info("Job is finished but PipelineProcessor is still running, Job status: " + JobStatus.State.FINISHING);
      return new JobStatus(currentJobStatus.getId(), currentJobStatus.getDataSourceId(), JobStatus.State.FINISHING, currentJobStatus.getMessage(),
              currentJobStatus.getStartTime(), currentJobStatus.getEndTime(), currentJobStatus.getFinished(), currentJobStatus.getCounters(), currentJobStatus.getException(), currentJobStatus.getSource());
    }
    return currentJobStatus;
  }
}
