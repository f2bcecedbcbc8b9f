/*
 * Runs MongoDB data sources through the service fixture against an in-memory mongo-java-server
 * with its oplog enabled; before each test the collection shop.items gets three documents.
 * runUntil starts a job through the manager, polls one of its counters, stops the job and waits
 * until it no longer runs. indexed polls Solr until its set of ids matches. The main test copies
 * the three documents, then changes the collection and runs the same data source again so that the
 * insert, update and delete reach the index. The other tests check that an unreachable host is
 * refused and how the converters name and type nested fields.
 */
package com.ixsadex.connectors.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.manager.ServiceFixture;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.mongodb.converters.DotRepresentationOneConverter;
import com.ixsadex.mongodb.converters.DotRepresentationTwoConverter;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.solr.common.SolrDocument;
import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * MongoDB data sources run from the start against mongo-java-server, with its oplog.
 */
public class MongoDBCrawlTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private MongoServer server;
  private MongoClient client;
  private MongoCollection<Document> items;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void mongo() {
    MemoryBackend backend = new MemoryBackend();
    // The data source sets process_oplog, and the second run of the main test expects the insert,
    // update and delete made after the first run to reach the index.
    backend.enableOplog();
    server = new MongoServer(backend);
    // Port 0 binds a free port; the client and the data source read it back from getLocalAddress.
    server.bind("127.0.0.1", 0);
    client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
    items = client.getDatabase("shop").getCollection("items");
    // Only a has a price; b and c have just a name.
    items.insertMany(List.of(new Document("_id", "a").append("name", "apple").append("price", 3),
        new Document("_id", "b").append("name", "pear"), new Document("_id", "c").append("name", "plum")));
  }

  @After
  public void stopMongo() {
    client.close();
    server.shutdown();
  }

  /**
   * Reads the written file back as a DataSource object, because addDataSource takes the object
   * rather than the file.
   */
  private DataSource dataSource(String id, int port) throws Exception {
    return new ObjectMapper().readValue(service.dataSource(id, "lucid.mongodb", "mongodb", "{\"list_hosts\": "
        + "[{\"host\": \"127.0.0.1\", \"port\": " + port + "}], \"collections\": \"shop.items\", "
        + "\"process_oplog\": true}"), DataSource.class);
  }

  /**
   * Polls every 200 ms for up to 30 s; the final assertion checks once more, so a condition that
   * never holds fails the test.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Starts the data source's job, waits until it has processed the given number of documents and
   * deletes, and stops it.
   */
  private JobStatus runUntil(DataSource ds, String counter, long count) throws Exception {
    Connector connector = service.main.manager().getConnector("lucid.mongodb");
    service.main.manager().startJob(ds, connector, null);
    // The counter only has to reach count, so overshooting also ends the wait; the lambda cannot
    // throw checked exceptions, so they are wrapped.
    await(() -> {
      try {
        return connector.getJobStatus(ds.getId()).getCounter(counter) >= count;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // Lets the job run half a second past the counter target before it is asked to stop.
    Thread.sleep(500);
    connector.stopJob(ds.getId());
    // Waits until the job reports that it is not running before its final status is read.
    await(() -> {
      try {
        return !connector.getJobStatus(ds.getId()).isRunning();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    return connector.getJobStatus(ds.getId());
  }

  /**
   * The indexed documents, once their ids are the given ones (the job's final commit follows its end).
   */
  private Map<String, SolrDocument> indexed(Set<String> ids) throws Exception {
    // Waits until the set of indexed ids equals the expected one exactly, so both missing and
    // extra ids keep it waiting; indexed() reads at most 100 rows.
    await(() -> {
      try {
        return service.indexed().stream().map(doc -> doc.getFirstValue("id")).collect(Collectors.toSet()).equals(ids);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    return service.indexedById();
  }

  @Test
  public void documentsAreCopiedThenChangesComeFromTheOplog() throws Exception {
    DataSource ds = service.main.manager().addDataSource(dataSource("shop", server.getLocalAddress().getPort()), true);
    // A job ended through stopJob reports STOPPED.
    assertEquals(JobStatus.State.STOPPED, runUntil(ds, "new", 3).getState());
    Map<String, SolrDocument> docs = indexed(Set.of("a", "b", "c"));
    // The name field is indexed as name_txt, and _namespace holds the database and collection as
    // "shop.items".
    assertEquals("apple", docs.get("a").getFirstValue("name_txt"));
    assertEquals("shop.items", docs.get("a").getFirstValue("_namespace"));

    items.insertOne(new Document("_id", "d").append("name", "quince"));
    items.updateOne(Filters.eq("_id", "a"), Updates.set("name", "green apple"));
    items.deleteOne(Filters.eq("_id", "b"));
    // The second run of the same data source waits for its deleted counter to reach 1, which is
    // the removal of b.
    runUntil(ds, "deleted", 1);
    // After the changes, a is updated, b is gone and d is new.
    docs = indexed(Set.of("a", "c", "d"));
    assertEquals("green apple", docs.get("a").getFirstValue("name_txt"));
  }

  @Test
  public void anUnreachableHostIsRefused() throws Exception {
    // Nothing is expected to listen on port 1, so run fails and prints the refused hosts.
    assertFalse(service.main.run(service.dataSource("down", "lucid.mongodb", "mongodb",
        "{\"list_hosts\": [{\"host\": \"127.0.0.1\", \"port\": 1}], \"process_oplog\": false}")));
    assertTrue(service.out.toString(), service.out.toString().contains("Connection refused at hosts"));
  }

  @Test
  public void nestedFieldsAreNamedByTheirPathAndTyped() {
    BasicDBList tags = new BasicDBList();
    tags.addAll(List.of("red", "sweet"));
    // Combines a nested object, a list, a double and a byte array in one document.
    BasicDBObject document = new BasicDBObject("_id", "a").append("stock", new BasicDBObject("count", 5L).append("fresh", true))
        .append("tags", tags).append("price", 2.5).append("blob", new byte[] {1});
    PipelineDocument one = new DotRepresentationOneConverter().convert(document);
    assertEquals("a", one.getId());
    // Converter one names each nested value by its dotted path plus a type suffix (the long count
    // becomes stock.count_l, the boolean becomes stock.fresh_b, list items become tags.0_txt and
    // tags.1_txt, the double becomes price_d); blob yields no field and _id becomes the document
    // id.
    assertEquals(Set.of("stock.count_l", "stock.fresh_b", "tags.0_txt", "tags.1_txt", "price_d"), one.getAllFieldNames());
    PipelineDocument two = new DotRepresentationTwoConverter().convert(document);
    // Converter two keeps the list as one field, tags_txt, with both values.
    assertEquals(List.of("red", "sweet"), two.getFieldValues("tags_txt"));
  }
}
