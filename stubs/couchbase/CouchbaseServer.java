package stubs.couchbase;

import com.couchbase.mock.Bucket;
import com.couchbase.mock.BucketConfiguration;
import com.couchbase.mock.CouchbaseMock;
import com.couchbase.mock.deps.org.apache.http.HttpEntityEnclosingRequest;
import com.couchbase.mock.deps.org.apache.http.HttpRequest;
import com.couchbase.mock.deps.org.apache.http.HttpResponse;
import com.couchbase.mock.deps.org.apache.http.protocol.HttpContext;
import com.couchbase.mock.deps.org.apache.http.util.EntityUtils;
import com.couchbase.mock.httpio.HandlerUtil;
import com.couchbase.mock.httpio.HttpServer;
import com.couchbase.mock.memcached.Item;
import com.couchbase.mock.memcached.Storage;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a Couchbase Server on 127.0.0.1. CouchbaseMock (from Maven) serves the cluster's
 * configuration and the key-value service of its buckets, for its administrator
 * ({@code Administrator}, {@code password}). Its query service (N1QL) only knows a few test
 * statements, so this one takes its place and answers the statements that the connector sends:
 * the creation of a bucket's primary index, and the selection of the ids of a bucket's documents.
 *
 * <p>Run: {@code CouchbaseServer <port> <bucket folder>...}, each folder a bucket of its name
 * whose JSON files are its documents (the file name without ".json" being the key).
 */
public class CouchbaseServer implements AutoCloseable {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Pattern CREATE_PRIMARY_INDEX =
      Pattern.compile("(?i)\\s*CREATE\\s+PRIMARY\\s+INDEX\\s+ON\\s+`([^`]+)`.*");
  private static final Pattern SELECT_IDS =
      Pattern.compile("(?i)\\s*SELECT\\s+META\\(`([^`]+)`\\)\\.id\\s+FROM\\s+`([^`]+)`\\s*");

  private final CouchbaseMock mock;

  public CouchbaseServer(int port, String... buckets) throws Exception {
    List<BucketConfiguration> configurations = new ArrayList<>();
    for (String name : buckets) {
      BucketConfiguration configuration = new BucketConfiguration();
      configuration.name = name;
      configuration.numNodes = 1;
      configuration.numReplicas = 0;
      configurations.add(configuration);
    }
    mock = new CouchbaseMock(port, configurations);
    mock.start();
    mock.waitForStartup();
    // Queries are served under /query on the mock's REST port. Couchbase Server serves N1QL on a
    // port of its own (8093).
    Field httpServer = CouchbaseMock.class.getDeclaredField("httpServer");
    httpServer.setAccessible(true);
    ((HttpServer) httpServer.get(mock)).register("/query*", this::query);
  }

  public int getPort() {
    return mock.getHttpPort();
  }

  /**
   * Stores a JSON document in a bucket under its key.
   */
  public void store(String bucket, String key, String json) {
    mock.getBuckets().get(bucket).storeItem(key, json.getBytes(StandardCharsets.UTF_8));
  }

  private void query(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
    String body = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity());
    String statement = (String) JSON.readValue(body, Map.class).get("statement");
    List<Object> results = new ArrayList<>();
    Matcher createIndex = CREATE_PRIMARY_INDEX.matcher(statement);
    Matcher selectIds = SELECT_IDS.matcher(statement);
    Bucket bucket = null;
    // No index is made, so this succeeds every time, and the SELECT below needs none. Couchbase
    // rejects a second primary index and fails a SELECT on a bucket without one.
    if (createIndex.matches()) {
      bucket = mock.getBuckets().get(createIndex.group(1));
    } else if (selectIds.matches() && selectIds.group(1).equals(selectIds.group(2))) {
      bucket = mock.getBuckets().get(selectIds.group(2));
      if (bucket != null) {
        for (Item item : bucket.getMasterItems(Storage.StorageType.CACHE)) {
          results.add(Collections.singletonMap("id", item.getKeySpec().key));
        }
      }
    }
    if (bucket == null) {
      response.setStatusCode(400);
      HandlerUtil.makeJsonResponse(response, JSON.writeValueAsString(Map.of("status", "fatal",
          "errors", List.of(Map.of("code", 3000, "msg", "unsupported statement or unknown bucket: " + statement)))));
      return;
    }
    // The answer holds only status and results. Couchbase also sends requestID, metrics and other
    // fields.
    HandlerUtil.makeJsonResponse(response, JSON.writeValueAsString(Map.of("status", "success", "results", results)));
  }

  @Override
  public void close() {
    mock.stop();
  }

  public static void main(String[] args) throws Exception {
    String[] buckets = new String[args.length - 1];
    for (int i = 1; i < args.length; i++) {
      buckets[i - 1] = new File(args[i]).getName();
    }
    CouchbaseServer server = new CouchbaseServer(Integer.parseInt(args[0]), buckets);
    for (int i = 1; i < args.length; i++) {
      for (File file : new File(args[i]).listFiles((dir, name) -> name.endsWith(".json"))) {
        server.store(buckets[i - 1], file.getName().replaceFirst("\\.json$", ""),
            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      }
    }
    System.out.println("Couchbase on 127.0.0.1:" + server.getPort());
  }
}
