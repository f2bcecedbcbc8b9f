/*
 * Runs Google Drive data sources through the service fixture against a local server for Google's
 * APIs. The server is built from a temporary drive folder, a map from users to their groups and a
 * map from file paths to permission entries. Setup points GoogleDriveUtil's root and token URLs at
 * that server through system properties, cleared after each test, and starts the service's HTTP
 * API. Two tests add the data source over that API and write documents straight to Solr. The
 * others crawl the drive and check the ACL fields and what each user may see.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.manager.ServiceFixture;

import crawler.common.filesystem.util.GoogleDriveUtil;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.google.GoogleApis;

/**
 * A Google Drive data source crawls Drive's files (against the stand-in of Google's APIs) with their
 * permissions, trims documents by the user, the user's domain and the groups that the Directory API
 * lists for the user, and its reset deletes its documents from its recrawl collection.
 */
public class GoogleDriveTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private Path drive;
  private GoogleApis google;
  private String base;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void google() throws Exception {
    FileUtils.deleteQuietly(new File(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR));
    drive = folder.newFolder("drive").toPath();
    Files.createDirectories(drive.resolve("sub"));
    Files.writeString(drive.resolve("sub/plan.txt"), "plan text");
    Files.writeString(drive.resolve("budget.txt"), "budget text");
    // The crawl excludes application/pdf, so scan.pdf is never indexed, and its user never gains a
    // visible document from it.
    Files.writeString(drive.resolve("scan.pdf"), "%PDF-1.4");
    // "refresh" is the refresh token the server accepts, as the "stale" test shows. The first user
    // is in the Finance group and the second in none; each file gets user, domain or group
    // permission entries.
    google = new GoogleApis(0, "refresh", Map.of("bob@example.com", List.of("Finance"), "carol@example.com", List.of()),
        drive, Map.of("sub/plan.txt", List.of("user:carol@example.com", "domain:example.org"),
            "budget.txt", List.of("group:Finance"), "scan.pdf", List.of("user:bob@example.com")));
    System.setProperty(GoogleDriveUtil.ROOT_URL, google.getUrl());
    System.setProperty(GoogleDriveUtil.TOKEN_URL, google.getUrl() + "token");
    // Starts the service's HTTP API and returns its base URL, used for the data source and the
    // security filter.
    base = service.serve();
  }

  /**
   * The data source "drive", with documents as a Drive crawl indexes them.
   */
  private void addDataSourceAndDocuments() throws Exception {
    // The data source enables security trimming with group filtering and the default domain
    // example.com, and names "docs" as its recrawl collection, the collection the reset clears.
    HttpResponse<String> added = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/datasources"))
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"id\": \"drive\", "
            + "\"connector\": \"lucid.googledrive\", \"type\": \"googledrive\", \"pipeline\": \"default\", "
            + "\"collection\": \"docs\", \"properties\": {\"verify_access\": false, \"f.fs.clientID\": \"client\", "
            + "\"f.fs.clientSecret\": \"secret\", \"f.fs.refreshToken\": \"refresh\", "
            + "\"f.fs.RecrawlCollectionName\": \"docs\", \"enable_security_trimming\": "
            + "{\"f.fs.applyGroupSecurityFiltering\": true, \"f.fs.defaultDomain\": \"example.com\"}}}")).build(),
        HttpResponse.BodyHandlers.ofString());
    // Any 2xx status is accepted; the body is shown on failure.
    assertEquals(added.body(), 2, added.statusCode() / 100);
    // documents with the ids of their data sources
    for (String[] doc : new String[][] {{"mine", "acl_user_ss", "bob@example.com", "drive"},
        {"finance", "acl_group_ss", "Finance", "drive"}, {"company", "acl_domain_ss", "example.com", "drive"},
        {"other", "acl_user_ss", "dave@example.org", "other"}}) {
      // The constructor takes field name and value pairs: id, one ACL field with its value, and
      // the data source id.
      SolrInputDocument input = new SolrInputDocument("id", doc[0], doc[1], doc[2], "data_source_id_s", doc[3]);
      service.solr.add("docs", input);
    }
    // Committed so the queries below see the documents.
    service.solr.commit("docs");
  }

  @After
  public void stop() throws Exception {
    google.close();
    System.clearProperty(GoogleDriveUtil.ROOT_URL);
    System.clearProperty(GoogleDriveUtil.TOKEN_URL);
  }

  private Set<String> visible(String user) throws Exception {
    // The service builds the filter query for the user; only documents it matches are returned.
    return service.solr.query("docs", new SolrQuery("*:*").addFilterQuery(service.securityFilter(base, user)))
        .getResults().stream().map(doc -> doc.getFirstValue("id").toString()).collect(Collectors.toSet());
  }

  @Test
  public void securityFilterNamesTheUserAndTheUsersGroupsAndDomain() throws Exception {
    addDataSourceAndDocuments();
    // The user sees the document naming them, the Finance document through the group the directory
    // lists, and the example.com document through their domain; "other" belongs to neither.
    assertEquals(Set.of("mine", "finance", "company"), visible("bob@example.com"));
    // a user given without domain gets the groups and the domain of the default domain
    assertEquals(Set.of("finance", "company"), visible("bob"));
    // This user has no groups, so only the domain document matches.
    assertEquals(Set.of("company"), visible("carol@example.com"));
  }

  @Test
  public void resetDeletesTheDataSourcesDocuments() throws Exception {
    addDataSourceAndDocuments();
    // DELETE on the data source's db path answers 204 and removes only documents with
    // data_source_id_s "drive", leaving "other".
    HttpResponse<String> reset = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
        URI.create(base + "/datasources/drive/db")).DELETE().build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(reset.body(), 204, reset.statusCode());
    assertEquals(Set.of("other"), service.indexed().stream().map(doc -> doc.getFirstValue("id").toString())
        .collect(Collectors.toSet()));
  }

  private boolean crawl(String refreshToken) throws Exception {
    // Unlike the API-added data source, this one sets no recrawl collection or default domain, and
    // it drops PDF files by MIME type.
    return service.main.run(service.dataSource("drive", "lucid.googledrive", "googledrive", "{\"verify_access\": true, \"refreshAll\": true, "
        + "\"f.fs.clientID\": \"client\", \"f.fs.clientSecret\": \"secret\", \"f.fs.refreshToken\": \"" + refreshToken
        + "\", \"f.fs.mime_type_excludes\": \"application/pdf\", \"enable_security_trimming\": "
        + "{\"f.fs.applyGroupSecurityFiltering\": true}}"));
  }

  @Test
  public void driveIsIndexedWithItsAclsTrimmedAndRecrawled() throws Exception {
    assertTrue(service.out.toString(), crawl("refresh"));
    Map<String, SolrDocument> docs = service.indexedById();
    // Drive assigns the ids, so files are found by name; toMap would throw on a repeated name, and
    // the names here differ.
    Map<String, String> names = docs.values().stream().collect(Collectors.toMap(doc -> doc.getFirstValue("name").toString(),
        doc -> doc.getFirstValue("id").toString()));
    assertEquals(Set.of("plan.txt", "budget.txt"), names.keySet());
    SolrDocument plan = docs.get(names.get("plan.txt"));
    assertEquals(List.of("plan text"), plan.getFieldValues("body_t"));
    assertEquals(List.of("carol@example.com"), plan.getFieldValues("acl_user_ss"));
    assertEquals(List.of("example.org"), plan.getFieldValues("acl_domain_ss"));
    // Each permission entry lands in the ACL field of its kind.
    assertEquals(List.of("Finance"), docs.get(names.get("budget.txt")).getFieldValues("acl_group_ss"));
    // the group's file for a member of the group only
    assertEquals(Set.of(names.get("budget.txt")), visible("bob@example.com"));
    assertEquals(Set.of(names.get("plan.txt")), visible("carol@example.com"));

    Files.delete(drive.resolve("sub/plan.txt"));
    assertTrue(service.out.toString(), crawl("refresh"));
    // The second crawl deletes plan.txt's document, whose id is taken from the first crawl.
    assertEquals(Set.of(names.get("budget.txt")), service.indexedById().keySet());
  }

  @Test
  public void wrongRefreshTokenIsRefused() throws Exception {
    // The token endpoint refuses "stale", so opening the file system fails and nothing is indexed.
    assertFalse(crawl("stale"));
    assertTrue(service.out.toString(), service.out.toString().contains("Failed to initialize and open the FS"));
    assertEquals(0, service.indexed().size());
  }
}
