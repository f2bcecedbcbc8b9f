package com.ixsadex.connectors.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.solr.SolrLauncher;

public class ConnectorsMainTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestingServer zk;
  private JettySolrRunner solrServer;
  private HttpSolrClient solr;
  private ByteArrayOutputStream out = new ByteArrayOutputStream();
  private ConnectorsMain main;

  @Before
  public void startServers() throws Exception {
    zk = new TestingServer();
    solrServer = SolrLauncher.start(0, folder.newFolder("solr").toPath(), "docs");
    solr = new HttpSolrClient.Builder(solrServer.getBaseUrl().toString()).build();
    FileUtils.deleteQuietly(Paths.get(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR, "lucid.solrxml").toFile());
    main = new ConnectorsMain(new ConfigurationComponent() {
      @Override
      public String getZkConnect() {
        return zk.getConnectString();
      }
    }, solr, new PrintStream(out, true));
    main.start();
  }

  @After
  public void stopServers() throws Exception {
    main.stop();
    solr.close();
    solrServer.stop();
    zk.close();
  }

  private File dataSource(String path) throws Exception {
    File file = folder.newFile();
    Files.writeString(file.toPath(), "{\"id\": \"xml-docs\", \"connector\": \"lucid.solrxml\", \"type\": \"solrxml\","
        + " \"pipeline\": \"default\", \"collection\": \"docs\", \"properties\": {\"path\": \"" + path + "\"}}");
    return file;
  }

  private long indexed() throws Exception {
    return solr.query("docs", new SolrQuery("*:*")).getResults().getNumFound();
  }

  @Test
  public void solrXmlDataSourceIsIndexedIntoSolr() throws Exception {
    File dir = folder.newFolder("xml");
    Files.writeString(new File(dir, "a.xml").toPath(), "<add><doc><field name=\"id\">1</field></doc>"
        + "<doc><field name=\"id\">2</field></doc></add>");
    Files.writeString(new File(dir, "b.xml").toPath(), "<add><doc><field name=\"id\">3</field></doc></add>");
    File ds = dataSource(dir.getAbsolutePath());

    assertTrue(out.toString(), main.run(ds));
    assertEquals(3, indexed());
    assertEquals("xml-docs", solr.getById("docs", "3").getFirstValue("_lw_data_source_s"));
    assertTrue(out.toString(), out.toString().contains("\"new\" : 3"));
    assertTrue(out.toString(), out.toString().contains("\"source\" : \"system_history\""));

    assertTrue(out.toString(), main.run(ds));
    assertEquals(3, indexed());
  }

  @Test
  public void invalidDataSourceStartsNoJob() throws Exception {
    assertFalse(main.run(dataSource(new File(folder.getRoot(), "nowhere").getAbsolutePath())));
    assertTrue(out.toString(), out.toString().contains("properties.path"));
    assertEquals(0, indexed());
    assertEquals(null, main.manager().getConnector("lucid.solrxml").getJobStatus("xml-docs"));
  }
}
