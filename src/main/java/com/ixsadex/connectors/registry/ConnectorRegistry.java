/*
 * Keeps the application's connector state: the configs and loaders found in plugin directories,
 * and the shared map of live Connector instances keyed by name. initConnector builds a connector
 * from a config and a loader and registers it. remove can only drop a connector after
 * initRegistryForPluginDir has registered a config and a loader under the same name. Lookups read
 * the map, while abortAllJobs and shutdown walk every registered connector to abort its jobs, wait
 * for them to stop and then close each one.
 */
package com.ixsadex.connectors.registry;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.ApolloPipelineWrapper;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides access to {@link com.ixsadex.connectors.Connector} instances. This is the main
 * connector management point. Whether connector instances are constructed automatically, or by
 * explicit method calls, this class provides a global application state information about running
 * controllers, and convenience methods for shutdown, abort, etc.
 *
 */
@Singleton
@AutoBindSingleton
public class ConnectorRegistry {

  private static transient Logger LOG = LoggerFactory.getLogger(ConnectorRegistry.class);

  /**
   * Uses the configured plugins directory when it is set, otherwise the relative path
   * Connectors/build/run/app/plugins, resolved against the working directory.
   */
  public static final Path PLUGIN_BASE_DIR = ConnectorsConstants.CONNECTORS_PLUGINS_DIR ==  null ? Paths.get("Connectors", "build", "run", "app", "plugins") : Paths.get(ConnectorsConstants.CONNECTORS_PLUGINS_DIR);

  /**
   * The injected singleton map, so every holder of ConnectorsRegistryMap sees the same connectors.
   */
  private final Map<String, Connector> controllers;
  private final Injector injector;
  private final DataSourceHistory history;
  private final DataSourceManager dataSourceManager;
  private Defaults defaults;
  private Map<String, ConnectorConfig> connectorConfigs = new HashMap<>();
  private Map<String, ConnectorLoader> connectorLoaders = new HashMap<>();
  private final File tmpDir;

  @Inject
  public ConnectorRegistry(ConnectorsRegistryMap controllers, Injector injector, DataSourceHistory history, DataSourceManager dataSourceManager) {
    this.controllers = controllers;
    this.injector = injector;
    this.history = history;
    this.dataSourceManager = dataSourceManager;
    defaults = injector.getInstance(Defaults.class);
    // Temp directory under java.io.tmpdir whose name carries the hash code of the data directory
    // string, so instances with different data directories normally get different temp
    // directories; only the File is built here, nothing is created on disk.
    tmpDir = new File(System.getProperty("java.io.tmpdir"), "ixsadex-ccr-" + ConnectorsConstants.CONNECTORS_DATA_DIR.hashCode());
  }

  public File getTmpDir() {
    return tmpDir;
  }

  public ConnectorConfig getConfig(String name) {
    return connectorConfigs.get(name);
  }

  public ConnectorLoader getConnectorLoader(String name) {
    return connectorLoaders.get(name);
  }

  public File getConnectorsResourceDir() {
    return new File(ConnectorsConstants.CONNECTORS_RESOURCES_DIR);
  }

  public File getBootstrapPluginsDir() {
    return new File(ConnectorsConstants.CONNECTORS_BOOTSTRAP_PLUGINS_DIR);
  }

  public void initRegistryForPluginDir(String connectorName, ConnectorLoader connectorLoader) {
    try {
      Map<String, ConnectorConfig> impls = connectorLoader.getImpls();
      if (impls == null || impls.isEmpty()) {
        LOG.info("No valid connector plugins in {}", connectorName);
        return;
      }
      Map<String, String> resNames = connectorLoader.getImplResources();
      for (Map.Entry<String, ConnectorConfig> e : impls.entrySet()) {
        // The first loader to supply a name wins; later plugin directories offering the same name
        // are logged and ignored.
        if (connectorConfigs.containsKey(e.getKey())) {
          LOG.debug("Connector " + e.getKey() + " already loaded from " + resNames.get(e.getKey()));
          continue;
        }
        connectorConfigs.put(e.getKey(), e.getValue());
        connectorLoaders.put(e.getKey(), connectorLoader);
        LOG.info("Loaded [" + e.getKey() + "] from " + resNames.get(e.getKey()));
      }
    } catch (Throwable e) {
      // Any failure, including errors thrown while reading the plugin, is only logged, so one bad
      // plugin directory does not stop the caller from loading the next.
      LOG.warn("Loading connector plugins from " + connectorName + " failed: " + e.toString());
    }
  }

  public Connector initConnector(ConnectorConfig cfg, ConnectorLoader cl) {
    try {

      // A child injector per connector binds PipelineProcessor to ApolloPipelineWrapper, so the
      // connector gets that wrapper for pipeline processing while keeping the parent's other
      // bindings.
      Injector i = injector.createChildInjector(new Module[]{new AbstractModule() {
        @Override
        protected void configure() {
          bind(PipelineProcessor.class).to(ApolloPipelineWrapper.class);
        }
      }});

      Connector cc = DefaultConnectorDelegate.createConnector(i, cfg, cl, dataSourceManager);
      synchronized(controllers) {
        controllers.put(cfg.getName(), cc);
      }
      LOG.info("Initialized connector '" + cfg.getName() + "'.");
      return cc;
    } catch(Throwable t) {
      if(cfg != null) {
        LOG.error("Initialization of connector '" + cfg.getName() + "' failed: " + t.toString(), t);
      } else {
        LOG.error("initConnector was called with a NULL ConnectorConfig. Check the JSON format of your connectors.json file.", t);
      }
      // Failures return null instead of throwing, so callers must check the result.
      return null;
    }
  }

  public Connector get(String crawler) {
    Connector cc = controllers.get(crawler);
    if (cc != null)
      return cc;
    // maybe a class name was given
    for (Connector ccx : controllers.values()) {
      // Fallback: match by fully qualified class name, returning the first such connector in map
      // iteration order.
      if (ccx.getClass().getName().equals(crawler)) {
        return ccx;
      }
    }
    return null;
  }

  public synchronized Map<String, Connector> getConnectors() {
    // Returns a copy, so callers can iterate it while connectors are added or removed.
    return new HashMap<String, Connector>(controllers);
  }

  public void abortAllJobs() throws Exception {
    boolean someAborted = false;
    for (Connector cc : controllers.values()) {
      List<JobStatus> jobs = cc.listJobs();
      for (JobStatus status : jobs) {
        // Set for every listed job, even when its abort throws, so the waiting phase runs whenever
        // any job existed.
        someAborted = true;
        try {
          cc.abortJob(status.getDataSourceId());
        } catch (Throwable t) {
          LOG.warn("Could not abort job " + status.getId() + ".", t);
        }
      }
    }
    if (someAborted) {
      // poll the running jobs a limited number of times, 2 seconds apart
      int loop = 10;
      // loop starts at 10 and is post-decremented in the while test, so passes continue while it
      // reads 10 down to 1. That gives at most 11 passes, and since each pass with running jobs
      // sleeps first, up to 11 sleeps of 2 seconds, about 22 seconds, before giving up.
      ArrayList<String> ids = new ArrayList<>();
      do {
        ids.clear();
        for (Connector cc : controllers.values()) {
          List<JobStatus> jobs = cc.listJobs();
          for (JobStatus status : jobs) {
            if (status.isRunning()) {
              ids.add(status.getId());
            }
          }
        }
        if (ids.size() > 0) {
          LOG.info("Some jobs still running: " + ids);
          try {
            Thread.sleep(2000);
          } catch (InterruptedException ie) {
          }
        }
      } while (ids.size() > 0 && loop-- > 0);
      if (ids.size() > 0) {
        LOG.warn("Giving up, could not abort these jobs: " + ids);
      }
    }
  }

  public void shutdown() throws Exception {
    LOG.info("Shutting down " + controllers.size() + " connectors.");
    abortAllJobs();
    synchronized(controllers) {
      // close is tried on every connector; a failure is logged and the loop moves on, and the
      // connectors stay in the map.
      for (Connector cs : controllers.values()) {
        try {
          cs.close();
        } catch (JobStateException jse) {
          LOG.error("Close() of " + cs.getClass().getName() + " failed, jobs still running "
              + jse.getJobs());
        } catch (Exception e) {
          LOG.error("Exception in close", e);
        }
      }
    }
  }

  public boolean remove(String alias) throws Exception {
    Connector cc = controllers.get(alias);
    if (cc == null) {
      return false;
    }
    ConnectorConfig cfg = connectorConfigs.get(alias);
    ConnectorLoader cl = connectorLoaders.get(alias);
    // Removal happens only when both a config and a loader are registered under the alias; a
    // connector lacking either stays, and false is returned.
    if (cl != null && cfg != null) {
      controllers.remove(alias);
      connectorLoaders.remove(alias);
      connectorConfigs.remove(alias);
      return true;
    }
    return false;
  }

  public File getPluginsDir() {
    return PLUGIN_BASE_DIR.toFile();
  }

  public boolean exists(String connector) {
    // Matches only registered names, unlike get, which also accepts a class name.
    return controllers.containsKey(connector);
  }

}
