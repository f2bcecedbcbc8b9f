package com.ixsadex.connectors.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.ConfigurationComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.curator.test.TestingServer;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import stubs.solr.SolrLauncher;

/**
 * The service as its start runs it, against an in-process ZooKeeper and Solr (core "docs").
 */
public class ServiceFixture extends ExternalResource {

  private final TemporaryFolder folder;
  private TestingServer zk;
  private JettySolrRunner solrServer;
  private Server server;
  public HttpSolrClient solr;
  public final ByteArrayOutputStream out = new ByteArrayOutputStream();
  public ConnectorsMain main;

  public ServiceFixture(TemporaryFolder folder) {
    this.folder = folder;
  }

  @Override
  protected void before() throws Throwable {
    // ZooKeeper and Solr start first because the configuration and client given to the service
    // point at them.
    zk = new TestingServer();
    // Port 0 takes a free port. The Solr home is the folder "solr", which createCore relies on.
    solrServer = SolrLauncher.start(0, folder.newFolder("solr").toPath(), "docs");
    solr = new HttpSolrClient.Builder(solrServer.getBaseUrl().toString()).build();
    main = new ConnectorsMain(new ConfigurationComponent() {
      @Override
      public String getZkConnect() {
        return zk.getConnectString();
      }

      @Override
      public int getAppPort() {
        // Port 0 binds a free port; serve() reads the bound port back from the server.
        return 0;
      }
    }, solr, new PrintStream(out, true));
    main.start();
  }

  @Override
  protected void after() {
    // Shutdown runs in reverse order of start. The REST server is stopped only if serve() was
    // called. The first failure is rethrown unchecked and skips the remaining steps.
    try {
      if (server != null) {
        server.stop();
      }
      main.stop();
      solr.close();
      solrServer.stop();
      zk.close();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Serves the REST routes on a free port; the base URL of the routes.
   */
  public String serve() throws Exception {
    server = main.serve();
    // The first connector's local port is the port actually bound in place of 0.
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/connectors";
  }

  /**
   * A data source file with the given connector, type and properties (as JSON).
   */
  public File dataSource(String id, String connector, String type, String properties) throws Exception {
    // newFile picks a unique name, so repeated calls never clash. id, connector and type are not
    // escaped, and properties must already be valid JSON.
    File file = folder.newFile();
    Files.writeString(file.toPath(), "{\"id\": \"" + id + "\", \"connector\": \"" + connector + "\", \"type\": \""
        + type + "\", \"pipeline\": \"default\", \"collection\": \"docs\", \"properties\": " + properties + "}");
    return file;
  }

  /**
   * The user's security filter in the collection "docs", read through the REST route of the
   * service that {@link #serve()} serves.
   */
  public String securityFilter(String base, String user) throws Exception {
    // The user name goes into the query unencoded.
    HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
        URI.create(base + "/security_filter/docs?username=" + user)).build(), HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() != 200) {
      throw new IllegalStateException(response.statusCode() + " " + response.body());
    }
    return (String) new ObjectMapper().readValue(response.body(), Map.class).get("filter");
  }

  /**
   * Adds a core to the fixture's Solr (whose home is the folder "solr"), configured as its cores are.
   */
  public void createCore(String name) throws Exception {
    // The conf directory sits under the Solr home, and the core's instance directory is its name.
    Path conf = Files.createDirectories(folder.getRoot().toPath().resolve("solr/" + name + "/conf"));
    for (String file : new String[] {"solrconfig.xml", "schema.xml"}) {
      Files.copy(SolrLauncher.CONF.resolve(file), conf.resolve(file));
    }
    CoreAdminRequest.createCore(name, name, solr);
  }

  public SolrDocumentList indexed() throws Exception {
    // Only the first 100 documents come back, but getNumFound still counts them all.
    return solr.query("docs", new SolrQuery("*:*").setRows(100)).getResults();
  }

  /**
   * The indexed documents by their id.
   */
  public Map<String, SolrDocument> indexedById() throws Exception {
    // toMap throws on a duplicate id. Ids are keyed by their string form.
    return indexed().stream().collect(Collectors.toMap(doc -> doc.getFirstValue("id").toString(), doc -> doc));
  }
}
