/*
 * Crawls the incident table of the lucid.servicenow data source through service.main.run against a
 * ServiceNowServer over HTTPS, filled with the table's field dictionary, three incidents and a
 * read ACL. Setup points the JVM's trust store properties at the server's keystore so the
 * connection is accepted, and stop clears them after closing the server, so later tests in the
 * same JVM start without them. The tests check indexing with ACLs, that deletes are followed, and
 * that a crawl after a failed one still reads what the failure missed.
 */
package com.ixsadex.connectors.servicenow;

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

import stubs.servicenow.ServiceNowServer;

/**
 * ServiceNow data sources run from the start against the stand-in of ServiceNow's Table API, whose
 * certificate the JVM trusts through javax.net.ssl.trustStore.
 */
public class ServiceNowCrawlTest {

  /**
   * The three trust store properties, set by index in setup and all cleared in stop.
   */
  private static final String[] TRUST = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
      "javax.net.ssl.trustStoreType"};

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private ServiceNowServer servicenow;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void servicenow() throws Exception {
    // the crawl database of an earlier run of the tests
    FileUtils.deleteDirectory(new File(ConnectorsConstants.CONNECTORS_CRAWLDB_DIR, "lucid.servicenow"));
    File work = folder.newFolder("servicenow");
    // Port 0 lets the server take a free port; the user, password, OAuth client id and secret
    // match those crawl sends, and the keystore is written under work.
    servicenow = new ServiceNowServer(work.toPath(), 0, "crawler", "secret", "app", "appsecret");
    System.setProperty(TRUST[0], new File(work, ServiceNowServer.KEYSTORE).getPath());
    System.setProperty(TRUST[1], ServiceNowServer.PASSWORD);
    System.setProperty(TRUST[2], "PKCS12");
    // One dictionary row per incident field, giving its name and internal type: number and
    // short_description as string, priority as integer.
    for (String[] field : new String[][] {{"number", "string"}, {"short_description", "string"}, {"priority", "integer"}}) {
      servicenow.row("sys_dictionary", Map.of("name", "incident", "element", field[0], "column_label", field[0],
          "internal_type", Map.of("value", field[1])));
    }
    // Records inc1 to inc3, numbered INC0000001 to INC0000003 with priorities 1 to 3.
    for (int i = 1; i <= 3; i++) {
      servicenow.row("incident", Map.of("sys_id", "inc" + i, "number", "INC000000" + i, "short_description",
          "Problem " + i, "priority", String.valueOf(i)));
    }
    // An active read ACL on incident records granting role itil, which each document gets in
    // acl_ss.
    servicenow.row("sys_security_acl_role", Map.of("sys_security_acl.name", "incident", "sys_security_acl.operation.name",
        "read", "sys_security_acl.active", "true", "sys_security_acl.type", "record", "sys_user_role.sys_id", "itil"));
  }

  @After
  public void stop() {
    servicenow.close();
    for (String property : TRUST) {
      System.clearProperty(property);
    }
  }

  /**
   * batch_size 2 makes the three incidents come in two pages, and security trimming is on for the
   * acl_ss check.
   */
  private boolean crawl(String id, String password) throws Exception {
    return service.main.run(service.dataSource(id, "lucid.servicenow", "servicenow", "{\"servicenow_instance_url\": \""
        + servicenow.url() + "\", \"servicenow_username\": \"crawler\", \"servicenow_password\": \"" + password + "\", "
        + "\"oauth_application_client_id\": \"app\", \"oauth_application_client_secret\": \"appsecret\", "
        + "\"tables_to_crawl\": [\"incident\"], \"batch_size\": 2, \"enable_security_trimming\": true}"));
  }

  @Test
  public void recordsAreIndexedWithTheirAclsThenDeletesFollowed() throws Exception {
    boolean ok = crawl("itsm", "secret");
    assertTrue(service.out.toString(), ok);
    Map<String, SolrDocument> docs = service.indexedById();
    // Document ids end with the sys_id, so adding "2" gives the id of inc2.
    String base = servicenow.url() + "/incident.do?sys_id=inc";
    // three records in pages of two
    assertEquals(Set.of(base + "1", base + "2", base + "3"), docs.keySet());
    assertEquals("Problem 2", docs.get(base + "2").getFirstValue("short_description_s"));
    // the roles of the table's read ACL
    assertEquals("itil", docs.get(base + "2").getFirstValue("acl_ss"));

    // The delete on the server must remove inc2's document on the next crawl.
    servicenow.delete("incident", "inc2");
    ok = crawl("itsm", "secret");
    assertTrue(service.out.toString(), ok);
    assertEquals(Set.of(base + "1", base + "3"), service.indexedById().keySet());
  }

  @Test
  public void aTableThatFailsIsReadAgainSinceItsLastGoodRun() throws Exception {
    String base = servicenow.url() + "/incident.do?sys_id=inc";
    // a full crawl that fails is made again in full
    servicenow.unavailable("incident", true);
    // The table is unavailable, so this run fails and its result is not checked.
    crawl("itsm", "secret");
    servicenow.unavailable("incident", false);
    assertTrue(service.out.toString(), crawl("itsm", "secret"));
    assertEquals(Set.of(base + "1", base + "2", base + "3"), service.indexedById().keySet());
    // a change that a failed recrawl missed is read by the next one
    Thread.sleep(1100);
    // The sleeps put the edit a second after the last good run and a second before the failed one.
    servicenow.row("incident", Map.of("sys_id", "inc1", "number", "INC0000001", "short_description", "Problem 1, again",
        "priority", "1"));
    Thread.sleep(1100);
    servicenow.unavailable("incident", true);
    crawl("itsm", "secret");
    servicenow.unavailable("incident", false);
    // The run after the failure must still pick up the edit, so the failed run does not count as a
    // good one.
    assertTrue(service.out.toString(), crawl("itsm", "secret"));
    assertEquals("Problem 1, again", service.indexedById().get(base + "1").getFirstValue("short_description_s"));
  }

  @Test
  public void wrongCredentialsAreRefused() throws Exception {
    // A wrong password makes the run fail with "Invalid credentials" in the output.
    assertFalse(crawl("wrong", "nope"));
    assertTrue(service.out.toString(), service.out.toString().contains("Invalid credentials"));
  }
}
