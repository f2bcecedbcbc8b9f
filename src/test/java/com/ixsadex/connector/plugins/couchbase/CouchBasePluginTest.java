/*
 * Tests the Couchbase plug-in through PluginHost against a local CouchbaseServer. Before each test
 * the server starts with two buckets holding three JSON documents. Each test builds a host from
 * the plug-in's properties and checks validation or the documents the crawl emits. The server is
 * closed after every test.
 */
package com.ixsadex.connector.plugins.couchbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.couchbase.CouchbaseServer;
import stubs.plugin.PluginHost;
import stubs.plugin.PluginHost.Emitted;

/**
 * The Couchbase plug-in, loaded by the example host, against the Couchbase stand-in.
 */
public class CouchBasePluginTest {

  private CouchbaseServer couchbase;

  @Before
  public void couchbase() throws Exception {
    // Port 0 lets the server take a free port, which the host config reads back through getPort.
    couchbase = new CouchbaseServer(0, "beer", "wine");
    couchbase.store("beer", "pale", "{\"name\":\"Pale\",\"abv\":5.2}");
    couchbase.store("beer", "stout", "{\"name\":\"Stout\",\"abv\":7}");
    couchbase.store("wine", "red", "{\"name\":\"Red\"}");
  }

  @After
  public void stop() {
    couchbase.close();
  }

  private PluginHost host(String password, List<String> buckets) throws Exception {
    // Only the password and bucket list vary; the username, node, port and 2000 connect timeout
    // are fixed.
    return new PluginHost(CouchBasePlugin.class.getName(), Map.of("id", "cb", "properties", Map.of(
        "buckets", buckets,
        "authProp", Map.of("username", "Administrator", "password", password,
            "nodes", List.of("127.0.0.1"), "port", couchbase.getPort()),
        "timeoutProp", Map.of("connectTimeout", 2000))));
  }

  @Test
  public void validatesAndEmitsTheDocumentsOfTheBuckets() throws Exception {
    PluginHost host = host("password", List.of("beer"));
    // Wrong credentials pass validate(false) but fail validate(true), so only the true form checks
    // them against the server.
    assertEquals(List.of(), host.validate(true));

    List<Emitted> emitted = host.crawl("content");
    // Keeps only DOCUMENT emissions, keyed by id; toMap would throw on a duplicate id.
    Map<String, Map<String, Object>> documents = emitted.stream().filter(e -> e.kind.equals("DOCUMENT"))
        .collect(Collectors.toMap(e -> e.id, e -> e.fields));
    // Ids join bucket and key, so bucket beer and key pale give beer-pale, and the JSON fields sit
    // beside three _couchbase_ fields. The wine document is not expected because only beer is
    // listed.
    assertEquals(Map.of("_couchbase_type", "DOC", "_couchbase_bucket_id", "beer", "_couchbase_document_id", "pale",
        "name", "Pale", "abv", 5.2), documents.get("beer-pale"));
    assertEquals(Map.of("beer-pale", "Pale", "beer-stout", "Stout"), documents.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get("name"))));
  }

  @Test
  public void refusesWrongCredentials() throws Exception {
    PluginHost host = host("wrong", List.of("beer"));
    assertEquals(List.of(), host.validate(false));
    // The credential failure is reported against the buckets property.
    assertEquals("buckets", host.validate(true).get(0).getProperty());
  }
}
