/*
 * Starts a push data source on a free port, posts Solr JSON update requests to that port, and
 * checks that the posted adds and delete reach the index after the job stops. A second test checks
 * that a push data source without a port is rejected, with a validation message naming the field.
 */
package com.ixsadex.connectors.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.manager.ServiceFixture;
import com.ixsadex.connectors.models.DataSource;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * Push data sources run from the start: documents posted to the data source's port as Solr update
 * requests go to its job.
 */
public class PushTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  /**
   * Posts a JSON body to the update path on the given port and returns only the HTTP status code.
   */
  private static int post(int port, String body) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
        + "/solr/collection1/update")).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
  }

  @Test
  public void postedAddsAndDeletesReachTheIndex() throws Exception {
    // Binds a socket on port 0 to learn a free port, then closes it so the data source can bind
    // that port itself.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    DataSource ds = service.main.manager().addDataSource(new ObjectMapper().readValue(service.dataSource("pushed",
        "lucid.push", "push", "{\"port\": " + port + "}"), DataSource.class), true);
    Connector connector = service.main.manager().getConnector("lucid.push");
    service.main.manager().startJob(ds, connector, null);
    // The job is marked running before its fetcher starts the embedded Solr, so the first post is
    // retried until that Solr answers.
    long deadline = System.currentTimeMillis() + 30_000;
    int status = 0;
    while (status != 200 && System.currentTimeMillis() < deadline) {
      try {
        // The add key is repeated to send two documents in one request.
        status = post(port, "{\"add\": {\"doc\": {\"id\": \"a\", \"title_t\": \"first\"}}, "
            + "\"add\": {\"doc\": {\"id\": \"b\", \"title_t\": \"second\"}}}");
      } catch (ConnectException e) {
        // A refused connection means the embedded Solr is not listening yet, so it counts as no
        // answer and the post is retried.
        status = 0;
      }
      if (status != 200) {
        Thread.sleep(100);
      }
    }
    assertEquals(200, status);
    // Deletes a and commits in one request.
    assertEquals(200, post(port, "{\"delete\": {\"id\": \"a\"}, \"commit\": {}}"));
    connector.stopJob(ds.getId());
    deadline = System.currentTimeMillis() + 30_000;
    // Polls every 100 ms for up to 30 s until only b is indexed, because the documents reach the
    // index only after the job is stopped.
    while (!service.indexed().stream().map(doc -> doc.getFirstValue("id")).collect(Collectors.toSet()).equals(Set.of("b"))
        && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    assertEquals(Set.of("b"), service.indexed().stream().map(doc -> doc.getFirstValue("id")).collect(Collectors.toSet()));
  }

  @Test
  public void aPortIsRequired() throws Exception {
    // Empty properties leave the port unset, so validation reports properties.port as a required
    // value.
    assertFalse(service.main.run(service.dataSource("noport", "lucid.push", "push", "{}")));
    assertTrue(service.out.toString(), service.out.toString().contains("field=properties.port, value=null, error=value.required"));
  }
}
