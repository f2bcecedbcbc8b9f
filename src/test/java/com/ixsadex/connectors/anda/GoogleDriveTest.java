package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;

import com.ixsadex.connectors.manager.ServiceFixture;

import crawler.common.filesystem.util.GoogleDriveUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.google.GoogleApis;

/**
 * A Google Drive data source, added through the REST routes, trims documents by the user, the
 * user's domain and the groups that the Directory API lists for the user, and its reset deletes its
 * documents from its recrawl collection.
 */
public class GoogleDriveTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private GoogleApis google;
  private String base;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void google() throws Exception {
    google = new GoogleApis(0, "refresh", Map.of("bob@example.com", List.of("Finance"), "carol@example.com", List.of()));
    System.setProperty(GoogleDriveUtil.ROOT_URL, google.getUrl());
    System.setProperty(GoogleDriveUtil.TOKEN_URL, google.getUrl() + "token");
    base = service.serve();
    HttpResponse<String> added = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/datasources"))
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"id\": \"drive\", "
            + "\"connector\": \"lucid.googledrive\", \"type\": \"googledrive\", \"pipeline\": \"default\", "
            + "\"collection\": \"docs\", \"properties\": {\"verify_access\": false, \"f.fs.clientID\": \"client\", "
            + "\"f.fs.clientSecret\": \"secret\", \"f.fs.refreshToken\": \"refresh\", "
            + "\"f.fs.RecrawlCollectionName\": \"docs\", \"enable_security_trimming\": "
            + "{\"f.fs.applyGroupSecurityFiltering\": true, \"f.fs.defaultDomain\": \"example.com\"}}}")).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(added.body(), 2, added.statusCode() / 100);
    // documents as a Drive crawl indexes them, with the ids of their data sources
    for (String[] doc : new String[][] {{"mine", "acl_user_ss", "bob@example.com", "drive"},
        {"finance", "acl_group_ss", "Finance", "drive"}, {"company", "acl_domain_ss", "example.com", "drive"},
        {"other", "acl_user_ss", "dave@example.org", "other"}}) {
      SolrInputDocument input = new SolrInputDocument("id", doc[0], doc[1], doc[2], "data_source_id_s", doc[3]);
      service.solr.add("docs", input);
    }
    service.solr.commit("docs");
  }

  @After
  public void stop() throws Exception {
    google.close();
    System.clearProperty(GoogleDriveUtil.ROOT_URL);
    System.clearProperty(GoogleDriveUtil.TOKEN_URL);
  }

  private Set<String> visible(String user) throws Exception {
    return service.solr.query("docs", new SolrQuery("*:*").addFilterQuery(service.securityFilter(base, user)))
        .getResults().stream().map(doc -> doc.getFirstValue("id").toString()).collect(Collectors.toSet());
  }

  @Test
  public void securityFilterNamesTheUserAndTheUsersGroupsAndDomain() throws Exception {
    assertEquals(Set.of("mine", "finance", "company"), visible("bob@example.com"));
    // a user given without domain gets the groups and the domain of the default domain
    assertEquals(Set.of("finance", "company"), visible("bob"));
    assertEquals(Set.of("company"), visible("carol@example.com"));
  }

  @Test
  public void resetDeletesTheDataSourcesDocuments() throws Exception {
    HttpResponse<String> reset = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
        URI.create(base + "/datasources/drive/db")).DELETE().build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(reset.body(), 204, reset.statusCode());
    assertEquals(Set.of("other"), service.indexed().stream().map(doc -> doc.getFirstValue("id").toString())
        .collect(Collectors.toSet()));
  }
}
