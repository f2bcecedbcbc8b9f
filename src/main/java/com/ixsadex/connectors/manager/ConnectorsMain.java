package com.ixsadex.connectors.manager;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.index.SolrIndexPipeline;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.datasource.ZKDataSourceManager;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.registry.ConnectorRegistry;
import com.ixsadex.connectors.utils.ConnectorUtils;

import java.io.File;
import java.io.PrintStream;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * The connector service's start: it registers the bundled connectors, then for each data source
 * file on the command line adds (or updates) the data source, runs its job to the end and prints
 * the job's status and the data source's history. Settings are Java system properties: the
 * ZooKeeper connect string {@value ConfigurationComponent#ZK_CONNECT} and Solr's URL
 * {@value #SOLR_URL}.
 */
public class ConnectorsMain {

  public static final String SOLR_URL = "connectors.solr.url";
  public static final String CONNECTORS_RESOURCE_FOLDER = "connectors";
  public static final long HISTORY_WAIT_MS = 10_000;

  private final Injector injector;
  private final ConnectorManager manager;
  private final PrintStream out;

  public ConnectorsMain(ConfigurationComponent configuration, SolrClient solr, PrintStream out) {
    this.out = out;
    injector = Guice.createInjector(binder -> {
      binder.bind(ConfigurationComponent.class).toInstance(configuration);
      binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
      binder.bind(org.codehaus.jackson.map.ObjectMapper.class).toInstance(new org.codehaus.jackson.map.ObjectMapper());
      binder.bind(ConnectorManager.class).to(DefaultConnectorManager.class);
      binder.bind(DataSourceManager.class).to(ZKDataSourceManager.class);
      binder.bind(new TypeLiteral<PipelineManager<PipelineDocument>>() { })
          .toInstance(new PipelineManager<>((id, config) -> new SolrIndexPipeline(id, solr, new Parsers())));
    });
    manager = injector.getInstance(ConnectorManager.class);
  }

  /**
   * Registers the connectors whose definitions ship in the resource folder "connectors", and loads
   * the stored history.
   */
  public void start() throws Exception {
    ConnectorRegistry registry = injector.getInstance(ConnectorRegistry.class);
    ConnectorLoader loader = new ConnectorLoader(ConnectorsMain.class.getClassLoader(), CONNECTORS_RESOURCE_FOLDER);
    registry.initRegistryForPluginDir(CONNECTORS_RESOURCE_FOLDER, loader);
    for (ConnectorConfig cfg : loader.getImpls().values()) {
      registry.initConnector(cfg, loader);
    }
    DataSourceHistory history = injector.getInstance(DataSourceHistory.class);
    history.init(null, null);
    ((DefaultConnectorManager) manager).init(history, injector.getInstance(DataSourceManager.class));
  }

  /**
   * Runs one data source; false when it fails validation or its job does not finish.
   */
  public boolean run(File dataSourceFile) throws Exception {
    ObjectMapper json = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    DataSource ds = json.readValue(dataSourceFile, DataSource.class);
    try {
      if (ds.getId() != null && manager.exists(ds.getId())) {
        manager.updateDataSource(ds, true);
      } else {
        manager.addDataSource(ds, true);
      }
    } catch (DatasourceValidationException e) {
      out.println("Data source " + ds.getId() + " is not valid: " + e);
      return false;
    }
    int runsBefore = manager.getHistory(ds.getId()).size();
    Connector connector = manager.getConnector(ds.getConnector());
    manager.startJob(manager.getDataSource(ds.getId()), connector, null);
    ConnectorUtils.waitJob(connector, ds.getId());
    long deadline = System.currentTimeMillis() + HISTORY_WAIT_MS;
    while (manager.getHistory(ds.getId()).size() <= runsBefore && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    JobStatus status = connector.getJobStatus(ds.getId());
    Map<String, Object> report = Map.of("status", status.toMap(), "history", manager.getHistory(ds.getId()));
    out.println(json.writeValueAsString(report));
    return status.getState() == JobStatus.State.FINISHED;
  }

  public ConnectorManager manager() {
    return manager;
  }

  public void stop() throws Exception {
    injector.getInstance(ConnectorRegistry.class).shutdown();
    injector.getInstance(CuratorComponent.class).close();
  }

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("Usage: ConnectorsMain <data source file>...");
      System.exit(2);
    }
    String solrUrl = System.getProperty(SOLR_URL, "http://127.0.0.1:8983/solr");
    boolean ok = true;
    try (SolrClient solr = new HttpSolrClient.Builder(solrUrl).build()) {
      ConnectorsMain main = new ConnectorsMain(new ConfigurationComponent(), solr, System.out);
      main.start();
      for (String file : args) {
        ok &= main.run(new File(file));
      }
      main.stop();
    }
    System.exit(ok ? 0 : 1);
  }
}
