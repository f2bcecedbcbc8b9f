/*
 * Runs the salesforce data source through the service fixture against a local server and checks
 * what lands in the index. The server serves one Account object with three records. Each setup
 * clears the crawl database, starts the server and points the login URL property at it. Each
 * teardown closes the server and clears the property. One test crawls, edits one record, deletes
 * another and crawls again so the index must follow both changes. The other test crawls with a
 * wrong password and expects the run to be refused.
 */
package com.ixsadex.connectors.salesforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.manager.ServiceFixture;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.solr.common.SolrDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.salesforce.SalesforceServer;

/**
 * Salesforce data sources run from the start against the stand-in of Salesforce's REST API.
 */
public class SalesforceCrawlTest {

  /**
   * The folder is the outer rule, so it exists before the service starts and is removed only after
   * the service stops.
   */
  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private SalesforceServer salesforce;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void salesforce() throws Exception {
    // the crawl database of an earlier run of the tests
    FileUtils.deleteDirectory(new File(ConnectorsConstants.CONNECTORS_CRAWLDB_DIR, "lucid.salesforce"));
    // These credentials must match the ones crawl() sends. Any other password, as in the refusal
    // test, fails the login.
    salesforce = new SalesforceServer(0, "crawler@example.com", "secret", "app", "appsecret");
    System.setProperty(ConfigurationComponent.SALESFORCE_LOGIN_URL, salesforce.url());
    salesforce.object("Account", Map.of("Name", "string", "AnnualRevenue", "double"));
    salesforce.record("Account", "001A", Map.of("Name", "Acme", "AnnualRevenue", 1000000.0));
    salesforce.record("Account", "001B", Map.of("Name", "Globex", "AnnualRevenue", 250000.0));
    salesforce.record("Account", "001C", Map.of("Name", "Initech", "AnnualRevenue", 50000.0));
  }

  @After
  public void stop() {
    salesforce.close();
    System.clearProperty(ConfigurationComponent.SALESFORCE_LOGIN_URL);
  }

  /**
   * Builds the data source's JSON properties by concatenation, so the password must not contain
   * quotes. Only Account is crawled. Returns the run's success flag, and the assertions read the
   * run's log from service.out.
   */
  private boolean crawl(String id, String password) throws Exception {
    return service.main.run(service.dataSource(id, "lucid.salesforce", "salesforce", "{\"salesforce_username\": "
        + "\"crawler@example.com\", \"salesforce_password\": \"" + password + "\", \"connected_app_client_id\": \"app\", "
        + "\"connected_app_client_secret\": \"appsecret\", \"objects_to_crawl\": [\"Account\"]}"));
  }

  @Test
  public void recordsAreIndexedThenChangesAndDeletesFollowed() throws Exception {
    boolean ok = crawl("crm", "secret");
    assertTrue(service.out.toString(), ok);
    Map<String, SolrDocument> docs = service.indexedById();
    // Document ids are the server's URL, a slash and the record id; for example, the record 001B
    // becomes base plus 001B.
    String base = salesforce.url() + "/";
    // the stand-in answers in pages of two records
    assertEquals(Set.of(base + "001A", base + "001B", base + "001C"), docs.keySet());
    assertEquals("Globex", docs.get(base + "001B").getFirstValue("Name_s"));
    assertEquals("250000.0", docs.get(base + "001B").getFirstValue("AnnualRevenue_d"));
    assertEquals("Account", docs.get(base + "001B").getFirstValue("object_s"));

    // The pause puts the edit and the delete more than a second after the first crawl, so they
    // fall clearly after that crawl's time.
    Thread.sleep(1100);
    // Only Name is given here. The second crawl must replace the indexed Name of 001B, and 001C
    // must vanish from the index.
    salesforce.record("Account", "001B", Map.of("Name", "Globex Corporation"));
    salesforce.delete("Account", "001C");
    ok = crawl("crm", "secret");
    assertTrue(service.out.toString(), ok);
    docs = service.indexedById();
    assertEquals(Set.of(base + "001A", base + "001B"), docs.keySet());
    assertEquals("Globex Corporation", docs.get(base + "001B").getFirstValue("Name_s"));
  }

  @Test
  public void wrongCredentialsAreRefused() throws Exception {
    assertFalse(crawl("wrong", "nope"));
    assertTrue(service.out.toString(), service.out.toString().contains("Problem retrieving objects, check credentials"));
  }
}
