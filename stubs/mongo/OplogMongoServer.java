package stubs.mongo;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.BsonTimestamp;
import org.bson.Document;

/**
 * Stand-in for a MongoDB server whose oplog the MongoDB connector follows (process_oplog), on
 * 127.0.0.1: mongo-java-server (from Maven) in memory, with its oplog on. As a replica set's oplog
 * does from its start, it holds the no-op entry of the set's initiation.
 * Usage: OplogMongoServer port
 */
public class OplogMongoServer {

  public static void main(String[] args) {
    int port = Integer.parseInt(args[0]);
    MemoryBackend backend = new MemoryBackend();
    backend.enableOplog();
    MongoServer server = new MongoServer(backend);
    server.bind("127.0.0.1", port);
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
    try (MongoClient client = new MongoClient("127.0.0.1", port)) {
      client.getDatabase("local").getCollection("oplog.rs").insertOne(new Document("ts",
          new BsonTimestamp((int) (System.currentTimeMillis() / 1000), 1)).append("op", "n").append("ns", "")
          .append("o", new Document("msg", "initiating set")));
    }
    System.out.println("MongoDB with an oplog at " + server.getLocalAddress());
  }
}
