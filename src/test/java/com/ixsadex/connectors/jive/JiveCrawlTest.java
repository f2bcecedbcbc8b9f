/*
 * Crawls the lucid.jive data source through service.main.run against a JiveServer filled with
 * three spaces, four contents and one security group, then checks document ids, fields and ACLs. A
 * second crawl after an edit and a delete must follow both. Each test deletes the connector's
 * crawl database first and gets a new server, closed in stop.
 */
package com.ixsadex.connectors.jive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import stubs.jive.JiveServer;

/**
 * Jive data sources run from the start against the stand-in of a Jive instance's REST API.
 */
public class JiveCrawlTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private JiveServer jive;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void jive() throws Exception {
    // the crawl database of an earlier run of the tests
    FileUtils.deleteDirectory(new File(ConnectorsConstants.CONNECTORS_CRAWLDB_DIR, "lucid.jive"));
    // Port 0 lets the server take a free port, read back through url(); the user and password are
    // the ones crawl sends with "secret".
    jive = new JiveServer(0, "crawler", "secret");
    jive.place("1", "space", "Root", null);
    jive.place("2", "space", "Engineering", "1");
    jive.place("3", "space", "Sales", "1");
    jive.content("10", "document", "1", "Welcome", "<p>Welcome to the community</p>");
    jive.content("20", "document", "2", "Design", "<p>How the engine works</p>");
    jive.content("21", "discussion", "2", "Question", "<p>Why is it so fast?</p>");
    jive.content("22", "update", "2", "Status", "<p>Released</p>");
    // The group is tied to space 2, whose contents 20, 21 and 22 therefore carry engineers as
    // their ACL.
    jive.securityGroup("7", "engineers", "2");
  }

  @After
  public void stop() {
    jive.close();
  }

  /**
   * Only the password varies; batch_size 2 splits the seven items across batches, and security
   * trimming is on for the acl_ss checks.
   */
  private boolean crawl(String id, String password) throws Exception {
    return service.main.run(service.dataSource(id, "lucid.jive", "jive", "{\"jive_instance_url\": \"" + jive.url()
        + "\", \"jive_username\": \"crawler\", \"jive_password\": \"" + password + "\", \"places_to_crawl\": \"space\", "
        + "\"contents_to_crawl\": \"document,discussion,update\", \"batch_size\": 2, \"enable_security_trimming\": true, \"fetch_announcements\": false}"));
  }

  @Test
  public void placesAndContentsAreIndexedWithTheirAclsAndChangesFollowed() throws Exception {
    boolean ok = crawl("community", "secret");
    assertTrue(service.out.toString(), ok);
    Map<String, SolrDocument> docs = service.indexedById();
    String base = jive.url();
    // Each space and each content is a document keyed by its URL under the server's base, seven in
    // all.
    assertEquals(Set.of(base + "/places/1", base + "/places/2", base + "/places/3", base + "/docs/10", base + "/docs/20",
        base + "/docs/21", base + "/docs/22"), docs.keySet());
    assertEquals("Design", docs.get(base + "/docs/20").getFirstValue("subject_s"));
    // the space's security group may read its contents; a space without one is for administrators
    assertEquals("engineers", docs.get(base + "/docs/20").getFirstValue("acl_ss"));
    assertEquals("fusion_admin_only", docs.get(base + "/docs/10").getFirstValue("acl_ss"));
    // an update takes the permissions of its space
    assertEquals("engineers", docs.get(base + "/docs/22").getFirstValue("acl_ss"));

    // Waits a second so the edit is stamped later than the first crawl.
    Thread.sleep(1000);
    jive.content("20", "document", "2", "Design, second edition", "<p>How the new engine works</p>");
    jive.deleteContent("21");
    ok = crawl("community", "secret");
    assertTrue(service.out.toString(), ok);
    docs = service.indexedById();
    // The deleted discussion's document is removed and the edited document's new body replaces the
    // old one.
    assertFalse(docs.containsKey(base + "/docs/21"));
    assertEquals("<p>How the new engine works</p>", docs.get(base + "/docs/20").getFirstValue("body_t"));
  }

  @Test
  public void wrongCredentialsAreRefused() throws Exception {
    // A wrong password makes the run fail with "Invalid credentials" in the output.
    assertFalse(crawl("wrong", "nope"));
    assertTrue(service.out.toString(), service.out.toString().contains("Invalid credentials"));
  }
}
