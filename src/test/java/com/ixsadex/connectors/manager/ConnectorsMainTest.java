/*
 * Runs solrxml data sources through ConnectorsMain.run from a data source file, against the
 * fixture's ZooKeeper and Solr. One test checks that three documents are indexed, that the printed
 * status shows three new ones and a history record, and that a second run leaves the count at
 * three. The other checks that a missing path is rejected and that no job is started. The crawl
 * database for lucid.solrxml is deleted before each test because its directory lies outside the
 * temporary folder.
 */
package com.ixsadex.connectors.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

public class ConnectorsMainTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  /**
   * CONNECTORS_CRAWLDB_DIR is not under the temporary folder, so without this the state from an
   * earlier test would carry over and a first run could find no new files.
   */
  @Before
  public void clearCrawlDB() {
    FileUtils.deleteQuietly(Paths.get(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR, "lucid.solrxml").toFile());
  }

  /**
   * Writes a data source file with id xml-docs whose only property is the given path.
   */
  private File dataSource(String path) throws Exception {
    return service.dataSource("xml-docs", "lucid.solrxml", "solrxml", "{\"path\": \"" + path + "\"}");
  }

  @Test
  public void solrXmlDataSourceIsIndexedIntoSolr() throws Exception {
    File dir = folder.newFolder("xml");
    Files.writeString(new File(dir, "a.xml").toPath(), "<add><doc><field name=\"id\">1</field></doc>"
        + "<doc><field name=\"id\">2</field></doc></add>");
    Files.writeString(new File(dir, "b.xml").toPath(), "<add><doc><field name=\"id\">3</field></doc></add>");
    File ds = dataSource(dir.getAbsolutePath());

    // run returns true when the job succeeds; the printed output serves as the failure message.
    assertTrue(service.out.toString(), service.main.run(ds));
    assertEquals(3, service.indexed().getNumFound());
    assertEquals("xml-docs", service.solr.getById("docs", "3").getFirstValue("_lw_data_source_s"));
    // The printed job status reports its new counter as 3 and shows a history record.
    assertTrue(service.out.toString(), service.out.toString().contains("\"new\" : 3"));
    assertTrue(service.out.toString(), service.out.toString().contains("\"source\" : \"system_history\""));

    // A second run over the same unchanged files must not add documents.
    assertTrue(service.out.toString(), service.main.run(ds));
    assertEquals(3, service.indexed().getNumFound());
  }

  @Test
  public void invalidDataSourceStartsNoJob() throws Exception {
    // The path names a folder that does not exist, so validation fails and run returns false.
    assertFalse(service.main.run(dataSource(new File(folder.getRoot(), "nowhere").getAbsolutePath())));
    assertTrue(service.out.toString(), service.out.toString().contains("properties.path"));
    assertEquals(0, service.indexed().getNumFound());
    // The connector has no status for the data source, which shows that no job was started.
    assertNull(service.main.manager().getConnector("lucid.solrxml").getJobStatus("xml-docs"));
  }
}
