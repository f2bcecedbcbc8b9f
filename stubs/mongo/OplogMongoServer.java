package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server whose oplog the MongoDB connector follows (process_oplog), on
 * 127.0.0.1: mongo-java-server (from Maven) in memory, with its oplog on.
 * Usage: OplogMongoServer port
 */
public class OplogMongoServer {

  public static void main(String[] args) {
    MemoryBackend backend = new MemoryBackend();
    backend.enableOplog();
    MongoServer server = new MongoServer(backend);
    server.bind("127.0.0.1", Integer.parseInt(args[0]));
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
    System.out.println("MongoDB with an oplog at " + server.getLocalAddress());
  }
}
