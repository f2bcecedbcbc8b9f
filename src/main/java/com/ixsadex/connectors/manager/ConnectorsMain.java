/*
 * Builds one Guice injector that every component of the process is drawn from. It shares a single
 * configuration, metric registry and Solr client, uses Solr-backed index pipelines, and uses local
 * stubs for the pipeline service and the blob store. start must run before run or serve, because
 * it registers the connectors and hands the loaded history to the manager. Afterwards, stop shuts
 * down the registry and the ZooKeeper client. main exits with 0 only when every file's run
 * succeeded.
 */
package com.ixsadex.connectors.manager;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.index.SolrIndexPipeline;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.providers.RESTErrorMapper;
import com.ixsadex.apollo.rest.providers.RedactingDataSourceCollectionMessageBodyWriter;
import com.ixsadex.apollo.rest.providers.RedactingDataSourceMessageBodyWriter;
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
import com.ixsadex.connectors.resources.ConnectorsResource;
import com.ixsadex.connectors.utils.ConnectorUtils;

import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;

import stubs.blob.LocalBlobStore;
import stubs.pipeline.LocalIndexPipelineService;

/**
 * The connector service's start: it registers the bundled connectors, then for each data source
 * file on the command line adds (or updates) the data source, runs its job to the end and prints
 * the job's status and the data source's history. Given no file, it serves the service's REST
 * routes ({@link ConnectorsResource}) until it is stopped. Settings are Java system properties: the
 * ZooKeeper connect string {@value ConfigurationComponent#ZK_CONNECT}, Solr's URL
 * {@value #SOLR_URL} and the port to serve on {@value ConfigurationComponent#PORT}.
 */
public class ConnectorsMain {

  public static final String SOLR_URL = "connectors.solr.url";
  public static final String CONNECTORS_RESOURCE_FOLDER = "connectors";
  /**
   * Upper bound on how long run waits, after the job ends, for the job's history entry to appear.
   */
  public static final long HISTORY_WAIT_MS = 10_000;

  /**
   * The query parameters of the request that Jersey is answering.
   */
  public static class RequestParamsSupplier implements Supplier<RequestParams> {

    private final ContainerRequest request;

    @Inject
    public RequestParamsSupplier(ContainerRequest request) {
      this.request = request;
    }

    @Override
    public RequestParams get() {
      // Builds a new RequestParams from the query parameters of the request being served; serve
      // binds it in request scope.
      return new RequestParams(request.getUriInfo().getQueryParameters());
    }
  }

  private final ConfigurationComponent configuration;
  private final Injector injector;
  private final ConnectorManager manager;
  private final PrintStream out;

  public ConnectorsMain(ConfigurationComponent configuration, SolrClient solr, PrintStream out) {
    this.configuration = configuration;
    this.out = out;
    injector = Guice.createInjector(binder -> {
      binder.bind(ConfigurationComponent.class).toInstance(configuration);
      binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
      binder.bind(org.codehaus.jackson.map.ObjectMapper.class).toInstance(new org.codehaus.jackson.map.ObjectMapper());
      binder.bind(ConnectorManager.class).to(DefaultConnectorManager.class);
      binder.bind(DataSourceManager.class).to(ZKDataSourceManager.class);
      // Every pipeline the manager creates is a SolrIndexPipeline on the shared client, named by
      // its id; the config passed in is not used here.
      binder.bind(new TypeLiteral<PipelineManager<PipelineDocument>>() { })
          .toInstance(new PipelineManager<>((id, config) -> new SolrIndexPipeline(id, solr, new Parsers())));
      binder.bind(IndexPipelineClientResource.class).to(LocalIndexPipelineService.class);
      binder.bind(BlobStore.class).to(LocalBlobStore.class);
      // One SearchClusterComponent serves both the SearchClusterComponent and the
      // SolrClientFactory bindings, so both use the same Solr client.
      SearchClusterComponent searchCluster = new SearchClusterComponent(solr);
      binder.bind(SearchClusterComponent.class).toInstance(searchCluster);
      binder.bind(SolrClientFactory.class).toInstance(searchCluster);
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
    // Each definition found by the loader becomes a registered connector, in the loader's sorted
    // order.
    for (ConnectorConfig cfg : loader.getImpls().values()) {
      registry.initConnector(cfg, loader);
    }
    DataSourceHistory history = injector.getInstance(DataSourceHistory.class);
    // The history is initialised before the manager receives it on the next line, which casts to
    // DefaultConnectorManager because of the binding made in the constructor.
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
      // A data source with no id, or with an id not yet stored, is added; an existing id is
      // updated. Both paths validate it.
      if (ds.getId() != null && manager.exists(ds.getId())) {
        manager.updateDataSource(ds, true);
      } else {
        manager.addDataSource(ds, true);
      }
    } catch (DatasourceValidationException e) {
      // A validation failure counts as a failed run, and no job is started for it.
      out.println("Data source " + ds.getId() + " is not valid: " + e);
      return false;
    }
    // Number of history entries before this run; the loop below waits for this number to grow.
    int runsBefore = manager.getHistory(ds.getId()).size();
    Connector connector = manager.getConnector(ds.getConnector());
    // Starts the job on the stored copy of the data source, as saved by the add or update above,
    // rather than on the parsed file.
    manager.startJob(manager.getDataSource(ds.getId()), connector, null);
    ConnectorUtils.waitJob(connector, ds.getId());
    long deadline = System.currentTimeMillis() + HISTORY_WAIT_MS;
    // Polls every 100 ms for at most 10 s. If the history still has runsBefore entries at the
    // deadline, the report is printed without this run's entry instead of failing.
    while (manager.getHistory(ds.getId()).size() <= runsBefore && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    JobStatus status = connector.getJobStatus(ds.getId());
    Map<String, Object> report = Map.of("status", status.toMap(), "history", manager.getHistory(ds.getId()));
    out.println(json.writeValueAsString(report));
    // Only FINISHED counts as success; STOPPED, ABORTED and every other state return false.
    return status.getState() == JobStatus.State.FINISHED;
  }

  /**
   * Serves the REST routes on the host and port of the settings, until the server is stopped.
   */
  public Server serve() throws Exception {
    // Registers the REST resource, the redacting writers for single data sources and for
    // collections of them, the error mapper, multipart and Jackson support, and the per-request
    // binding of RequestParams.
    ResourceConfig config = new ResourceConfig()
        .register(injector.getInstance(ConnectorsResource.class))
        .register(injector.getInstance(RedactingDataSourceMessageBodyWriter.class))
        .register(injector.getInstance(RedactingDataSourceCollectionMessageBodyWriter.class))
        .register(RESTErrorMapper.class)
        .register(MultiPartFeature.class)
        .register(JacksonFeature.class)
        .register(new AbstractBinder() {
          @Override
          protected void configure() {
            // Request scope gives each resource method the query parameters of its own call, not
            // those of an earlier one.
            bindFactory(RequestParamsSupplier.class).to(RequestParams.class).in(RequestScoped.class);
          }
        });
    URI uri = URI.create("http://" + configuration.getAppHostname() + ":" + configuration.getAppPort() + "/");
    // The false argument creates the server without starting it, so the connector's host can be
    // set before start.
    Server server = JettyHttpContainerFactory.createServer(uri, config, false);
    ((ServerConnector) server.getConnectors()[0]).setHost(configuration.getAppHostname());
    server.start();
    return server;
  }

  public ConnectorManager manager() {
    return manager;
  }

  public void stop() throws Exception {
    injector.getInstance(ConnectorRegistry.class).shutdown();
    injector.getInstance(CuratorComponent.class).close();
  }

  public static void main(String[] args) throws Exception {
    String solrUrl = System.getProperty(SOLR_URL, "http://127.0.0.1:8983/solr");
    boolean ok = true;
    try (SolrClient solr = new HttpSolrClient.Builder(solrUrl).build()) {
      ConnectorsMain main = new ConnectorsMain(new ConfigurationComponent(), solr, System.out);
      main.start();
      // With no arguments the server blocks in join. The file loop below then has nothing to do,
      // and stop runs once the server has ended.
      if (args.length == 0) {
        Server server = main.serve();
        server.join();
      }
      for (String file : args) {
        // The non-short-circuit &= still runs every remaining file after a failure, and ok ends
        // false if any run failed.
        ok &= main.run(new File(file));
      }
      main.stop();
    }
    // System.exit also ends any threads that are still running once the work is done.
    System.exit(ok ? 0 : 1);
  }
}
