/*
 * Calls the service's REST routes over HTTP, with the routes served by ServiceFixture.serve on a
 * free port. The tests cover data sources (added, read with passwords redacted, updated, removed),
 * jobs (started, stopped, aborted, with their history), the crawl database (browsed and reset),
 * connector resources (uploaded), and connector types, schemas and samples, along with the error
 * statuses. Before each test the routes are served and a folder holding one XML file with two
 * documents is written. The helpers build JSON bodies as strings and send them. json asserts a
 * status below 300 and parses the body into plain maps, lists and scalars.
 */
package com.ixsadex.connectors.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connectors.manager.ServiceFixture;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * The REST routes of the service, called over HTTP as a client would.
 */
@SuppressWarnings("unchecked")
public class ConnectorsResourceTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private final HttpClient http = HttpClient.newHttpClient();
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * The base URL of the routes, set again before each test.
   */
  private String base;
  /**
   * Made by xmlFolder("xml", 1, 2): one file, 0.xml, with ids xml0-0 and xml0-1.
   */
  private File xml;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void serve() throws Exception {
    base = service.serve();
    xml = xmlFolder("xml", 1, 2);
  }

  /**
   * Writes the files 0.xml to (files - 1).xml, each with docsPerFile documents. Each id is the
   * name, the file index, a dash and the document index, and each title is "title " plus the
   * document index. For example, name "xml", file 0 and document 1 give id "xml0-1" and title
   * "title 1".
   */
  private File xmlFolder(String name, int files, int docsPerFile) throws Exception {
    File dir = folder.newFolder(name);
    for (int f = 0; f < files; f++) {
      StringBuilder docs = new StringBuilder("<add>");
      for (int d = 0; d < docsPerFile; d++) {
        docs.append("<doc><field name=\"id\">").append(name).append(f).append('-').append(d)
            .append("</field><field name=\"title_t\">title ").append(d).append("</field></doc>");
      }
      Files.writeString(new File(dir, f + ".xml").toPath(), docs.append("</add>").toString());
    }
    return dir;
  }

  /**
   * The path is the data source's only property.
   */
  private String dataSource(String id, String connector, File path) {
    return "{\"id\": \"" + id + "\", \"connector\": \"" + connector + "\", \"type\": \"solrxml\", \"pipeline\": "
        + "\"default\", \"collection\": \"docs\", \"properties\": {\"path\": \"" + path.getAbsolutePath() + "\"}}";
  }

  /**
   * Without a JSON body the request is sent with no body and no content type.
   */
  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method,
        json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    if (json != null) {
      request.header("Content-Type", "application/json");
    }
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private <T> T json(String method, String path) throws Exception {
    return json(method, path, null);
  }

  /**
   * The body is parsed as Object, so the result is whatever the JSON holds (a map, list or
   * boolean) and the caller's target type casts it unchecked.
   */
  private <T> T json(String method, String path, String json) throws Exception {
    HttpResponse<String> response = call(method, path, json);
    assertTrue(response.statusCode() + " " + response.body(), response.statusCode() < 300);
    return (T) mapper.readValue(response.body(), Object.class);
  }

  /**
   * Starts the job and then polls its status every 100 ms, up to 300 times (about 30 s), until the
   * state is FINISHED and running is false; that status map is returned.
   */
  private Map<String, Object> runJob(String id) throws Exception {
    json("POST", "/jobs/" + id);
    for (int i = 0; i < 300; i++) {
      Map<String, Object> status = json("GET", "/jobs/" + id);
      if (status.get("state").equals("FINISHED") && !(Boolean) status.get("running")) {
        return status;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("job " + id + " did not finish");
  }

  /**
   * A status with no new counter counts as 0 new documents.
   */
  private static Object newDocs(Map<String, Object> status) {
    return ((Map<String, Object>) status.get("counters")).getOrDefault("new", 0);
  }

  /**
   * A web data source with id "secret", one start link and one basic-auth row that carries the
   * given password. The depth varies so that an update can be seen in the stored properties.
   */
  private static String webDataSource(String password, int depth) {
    return "{\"id\": \"secret\", \"connector\": \"lucid.web\", \"type\": \"web\", \"pipeline\": \"default\", "
        + "\"collection\": \"docs\", \"properties\": {\"startLinks\": [\"http://127.0.0.1:1/\"], \"depth\": " + depth
        + ", \"f.basicAuth\": [{\"id\": \"row\", \"host\": \"127.0.0.1\", \"port\": 1, \"userName\": \"alice\", "
        + "\"password\": \"" + password + "\"}]}}";
  }

  private static Object password(Map<String, Object> dataSource) {
    return ((List<Map<String, Object>>) ((Map<String, Object>) dataSource.get("properties")).get("f.basicAuth")).get(0)
        .get("password");
  }

  @Test
  public void dataSourcesAreAddedReadRedactedUpdatedAndRemoved() throws Exception {
    // The response to the add already shows the password redacted.
    assertEquals("xXx-Redacted-xXx", password(json("POST", "/datasources", webDataSource("s3cret", 1))));
    assertEquals("xXx-Redacted-xXx", password(json("GET", "/datasources/secret")));
    // Sending the redacted placeholder back in an update keeps the stored password, while the
    // depth changes to 2.
    assertEquals(true, json("PUT", "/datasources/secret", webDataSource("xXx-Redacted-xXx", 2)));
    // Read straight from the manager, where the password is not redacted.
    Map<String, Object> stored = service.main.manager().getDataSource("secret").getProperties();
    assertEquals("s3cret", password(Map.of("properties", stored)));
    assertEquals(2, stored.get("depth"));

    // The collection filter lists the data source for docs and nothing for any other collection.
    List<Map<String, Object>> listed = json("GET", "/datasources?collection=docs");
    assertEquals(1, listed.size());
    assertEquals("xXx-Redacted-xXx", password(listed.get(0)));
    assertEquals(0, ((List<?>) json("GET", "/datasources?collection=elsewhere")).size());
    Map<String, Object> validated = json("PUT", "/validation", dataSource("new", "lucid.solrxml", xml));
    // Validation derives a url property from the path as a file URL with a trailing slash, so
    // "/tmp/x/xml" gives "file:/tmp/x/xml/".
    assertEquals("file:" + xml.getAbsolutePath() + "/", ((Map<String, Object>) validated.get("properties")).get("url"));

    json("POST", "/datasources", dataSource("library", "lucid.solrxml", xml));
    runJob("library");
    assertEquals(2, service.indexed().getNumFound());
    // With remove_output=true the data source's indexed documents are deleted too, so the count
    // drops from 2 to 0 and the data source itself answers 404.
    assertEquals(204, call("DELETE", "/datasources/library?remove_output=true", null).statusCode());
    assertEquals(0, service.indexed().getNumFound());
    assertEquals(404, call("GET", "/datasources/library", null).statusCode());
  }

  @Test
  public void jobsAreStartedListedStoppedAndAbortedWithTheirHistory() throws Exception {
    json("POST", "/datasources", dataSource("library", "lucid.solrxml", xml));
    Map<String, Object> status = runJob("library");
    // The single file holds two documents, so the new counter is 2.
    assertEquals(2, newDocs(status));
    json("POST", "/datasources", webDataSource("s3cret", 1));
    // runJob expects this web job to end as FINISHED even though its start link is on port 1.
    runJob("secret");
    // the listing of a connector's jobs, each as its own route answers it
    Map<String, Object> library = json("GET", "/jobs/library");
    // Filtering by connector lists only the solrxml job, and its entry is the same map its own
    // route returns.
    assertEquals(List.of(library), json("GET", "/jobs?connector=lucid.solrxml"));
    assertEquals(2, ((List<?>) json("GET", "/jobs")).size());
    Map<String, Object> pipeline = json("GET", "/jobs/library/pipeline");
    assertTrue(pipeline.toString(), pipeline.containsKey("stats"));

    // the history of a run is written once its job has finished
    List<Map<String, Object>> history = json("GET", "/history/library");
    // Polls up to 100 times at 100 ms intervals, because the history record is written after the
    // job has finished.
    for (int i = 0; i < 100 && history.isEmpty(); i++) {
      Thread.sleep(100);
      history = json("GET", "/history/library");
    }
    assertEquals(1, history.size());
    assertEquals("FINISHED", history.get(0).get("crawl_state"));
    List<Map<String, Object>> cumulative = json("GET", "/history/library?cumulative=true");
    // The cumulative form totals the recorded runs; there is one.
    assertEquals(1, cumulative.get(0).get("total_runs"));
    assertEquals(204, call("DELETE", "/history/library", null).statusCode());
    assertEquals(0, ((List<?>) json("GET", "/history/library")).size());

    // 200 files of 50 documents each gives 10000 documents, so the job is still running when the
    // stop requests arrive.
    json("POST", "/datasources", dataSource("big", "lucid.solrxml", xmlFolder("big", 200, 50)));
    json("POST", "/jobs/big");
    // A DELETE without abort waits up to wait_time milliseconds, answers true and leaves the job
    // STOPPED; with abort=true the job is left ABORTED.
    assertEquals(true, json("DELETE", "/jobs/big?wait_time=30000"));
    assertEquals("STOPPED", ((Map<String, Object>) json("GET", "/jobs/big")).get("state"));
    json("POST", "/jobs/big");
    assertEquals(true, json("DELETE", "/jobs/big?abort=true&wait_time=30000"));
    assertEquals("ABORTED", ((Map<String, Object>) json("GET", "/jobs/big")).get("state"));
    // Stopping a job that does not exist answers false instead of an error status.
    assertEquals(false, json("DELETE", "/jobs/never"));
  }

  @Test
  public void crawlDatabaseIsBrowsedAndTheDataSourceResetAndItsOutputDeleted() throws Exception {
    json("POST", "/datasources", dataSource("library", "lucid.solrxml", xml));
    runJob("library");
    Map<String, Object> db = json("GET", "/datasources/library/db");
    // The crawl database has one table, items, with one entry, which stands for the one file.
    assertEquals(Map.of("count", 1), ((Map<String, Object>) db.get("tables")).get("items"));
    assertEquals(Map.of("count", 1), json("GET", "/datasources/library/db/items"));
    // rows=1 returns one item key per page; the key is the file's absolute path.
    Map<String, Object> page = json("GET", "/datasources/library/db/items/items?rows=1");
    String item = ((List<String>) page.get("items")).get(0);
    assertEquals(new File(xml, "0.xml").getAbsolutePath(), item);
    // Slashes in the key are percent-encoded so that it stays one path segment.
    assertEquals(200, call("GET", "/datasources/library/db/items/items/" + item.replace("/", "%2F"), null).statusCode());
    assertEquals(204, call("DELETE", "/datasources/library/db/items/items/" + item.replace("/", "%2F"), null).statusCode());
    assertEquals(404, call("GET", "/datasources/library/db/items/items/" + item.replace("/", "%2F"), null).statusCode());

    // With 0.xml's entry deleted the next run sends both documents again, and the run after it
    // sends none. Clearing the whole database makes the next run send both again.
    assertEquals(2, newDocs(runJob("library")));
    assertEquals(0, newDocs(runJob("library")));
    assertEquals(204, call("DELETE", "/datasources/library/db", null).statusCode());
    assertEquals(2, newDocs(runJob("library")));

    assertEquals(2, service.indexed().getNumFound());
    // Deleting the output removes the data source's indexed documents, and the count drops from 2
    // to 0.
    assertEquals(204, call("DELETE", "/datasources/library/output", null).statusCode());
    assertEquals(0, service.indexed().getNumFound());
  }

  @Test
  public void connectorResourcesAreUploadedListedReadAndDeleted() throws Exception {
    String path = "/plugins/lucid.solrxml/resources/words.txt?collection=docs";
    // A hand-written multipart body with boundary XYZ and one part named file that holds "some
    // words".
    HttpResponse<String> upload = http.send(HttpRequest.newBuilder(URI.create(base + path))
        .header("Content-Type", "multipart/form-data; boundary=XYZ")
        .POST(HttpRequest.BodyPublishers.ofString("--XYZ\r\nContent-Disposition: form-data; name=\"file\"; "
            + "filename=\"words.txt\"\r\nContent-Type: text/plain\r\n\r\nsome words\r\n--XYZ--\r\n")).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(upload.body(), 204, upload.statusCode());

    List<Map<String, Object>> listed = json("GET", "/plugins/lucid.solrxml/resources?collection=docs");
    assertEquals("words.txt", listed.get(0).get("name"));
    // The size is the byte length of "some words", which is 10.
    assertEquals(10, listed.get(0).get("size"));
    assertEquals("some words", call("GET", path, null).body());
    assertEquals(204, call("DELETE", path, null).statusCode());
    assertEquals(404, call("GET", path, null).statusCode());
  }

  @Test
  public void connectorTypesSchemasAndSamplesAreListed() throws Exception {
    assertTrue(((List<String>) json("GET", "/plugins")).contains("lucid.solrxml"));
    assertEquals(List.of("solrxml"), json("GET", "/plugins/lucid.solrxml/types"));
    Map<String, Object> schema = json("GET", "/plugins/lucid.solrxml/types/solrxml");
    assertEquals("SolrXML", schema.get("title"));
    Map<String, Map<String, Object>> categories = json("GET", "/pluginsByCategory");
    // The category listing maps each category to its connectors, and each connector to its types
    // with titles; lucid.anda appears under Filesystem.
    assertEquals(List.of(Map.of("type", "file", "title", "Local Filesystem")), categories.get("Filesystem").get("lucid.anda"));

    json("POST", "/datasources", dataSource("library", "lucid.solrxml", xml));
    // maxFieldLength=5 cuts sampled field values to five characters, so "title 0" comes back as
    // "title".
    List<Map<String, Object>> sample = json("GET", "/datasources/library/sample?maxFieldLength=5");
    assertEquals("xml0-", sample.get(0).get("id").toString().substring(0, 5));
    Map<String, Object> title = (Map<String, Object>) ((List<?>) ((Map<String, Object>) sample.get(0).get("fields")).get("title_t")).get(0);
    assertEquals("title", title.get("value"));
    // With refresh=true the pipeline debug output holds both documents with their full titles, and
    // the index stays empty, so sampling indexes nothing.
    Map<String, Object> debug = json("GET", "/datasources/library/sample/pipeline-debug?refresh=true");
    List<Map<String, Object>> output = (List<Map<String, Object>>) debug.get("output");
    assertEquals(2, output.size());
    assertEquals(List.of("title 0"), output.get(0).get("title_t"));
    assertEquals(0, service.indexed().getNumFound());
    assertEquals(1, ((List<?>) json("GET", "/datasources")).size());
  }

  @Test
  public void errorsAnswerWithTheirStatus() throws Exception {
    // The path does not exist, so the add answers 400 with an errors list naming properties.path,
    // and no data source is stored.
    HttpResponse<String> invalid = call("POST", "/datasources", dataSource("bad", "lucid.solrxml", new File(folder.getRoot(), "nowhere")));
    assertEquals(400, invalid.statusCode());
    List<Map<String, Object>> errors = (List<Map<String, Object>>) mapper.readValue(invalid.body(), Map.class).get("errors");
    assertEquals("properties.path", errors.get(0).get("field"));
    assertEquals(404, call("GET", "/datasources/bad", null).statusCode());

    // Unknown job, data source and connector ids answer 404.
    assertEquals(404, call("POST", "/jobs/unknown", null).statusCode());
    assertEquals(404, call("GET", "/jobs/unknown", null).statusCode());
    assertEquals(404, call("GET", "/datasources/unknown/db", null).statusCode());
    assertEquals(404, call("DELETE", "/datasources/unknown", null).statusCode());
    assertEquals(404, call("GET", "/plugins/unknown/types", null).statusCode());
    // An unknown connector and a second add with an existing id both answer 400.
    assertEquals(400, call("POST", "/datasources", dataSource("x", "unknown", xml)).statusCode());
    json("POST", "/datasources", dataSource("library", "lucid.solrxml", xml));
    assertEquals(400, call("POST", "/datasources", dataSource("library", "lucid.solrxml", xml)).statusCode());
  }
}
