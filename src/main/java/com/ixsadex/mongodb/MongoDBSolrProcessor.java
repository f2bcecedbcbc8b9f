/*
 * Mirrors MongoDB data into a ConnectorOutput using a bulk import plus two cooperating loops.
 * doInitialSync copies every included collection, one DBImporter task per database. runReader
 * tails the local oplog from lastTimestamp, filters entries by namespace and operation, strips
 * them and puts them on a bounded queue. runIndexer drains that queue, re-reads each changed
 * document from the server, converts it and sends or deletes it. init must run first to build the
 * client, namespace list, converter and queue; stop ends the loops through volatile flags the
 * threads share.
 */
package com.ixsadex.mongodb;

import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.mongodb.MongoDBReadPreference;
import com.ixsadex.connectors.mongodb.MongoDBUtils;
import com.ixsadex.mongodb.converters.BasicDocumentConverter;
import com.ixsadex.mongodb.exceptions.InitialSyncInterruptedException;
import com.ixsadex.mongodb.exceptions.InvalidDocumentConverterClassException;
import com.ixsadex.mongodb.exceptions.MongoDBFailedAuthenticationException;
import com.ixsadex.mongodb.exceptions.OplogException;
import com.ixsadex.mongodb.exceptions.OplogOutOfSyncException;
import com.ixsadex.mongodb.exceptions.UnknownMongoDBException;
import com.ixsadex.mongodb.outputs.ConnectorOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoCursorNotFoundException;
import com.mongodb.MongoException;
import com.mongodb.MongoNodeIsRecoveringException;
import com.mongodb.MongoSocketReadException;
import com.mongodb.ServerAddress;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import org.bson.types.BSONTimestamp;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBSolrProcessor {
   /**
    * Oplog collection names that getOplogName probes in the local database, in the order main,
    * then local.oplog.rs, then oplog.rs.
    */
   public static final String OPLOG_RS_NAME = "oplog.rs";

   public static final String OPLOG_MAIN_NAME = "oplog.$main";

   public static final String LOCAL_OPLOG_RS_NAME = "local.oplog.rs";

   /**
    * Added by handleUpdate to each sent document, holding the ts of the oplog entry that caused
    * the send.
    */
   public static final String TIMESTAMP_FIELD_NAME = "_lw_timestamp";

   /**
    * Added during initial sync to each document, holding its db.collection namespace.
    */
   public static final String NAMESPACE_FIELD_NAME = "_namespace";

   /**
    * Capacity of dbObjectQueue; when it is full, the reader blocks in put until the indexer drains
    * entries.
    */
   private static final int DOCUMENT_QUEUE_SIZE = 5000;

   /**
    * Milliseconds to sleep when the oplog has no new entry or the queue is empty.
    */
   private static final int WAIT_FOR_OPLOG_ENTRY = 1000;

   /**
    * Number of databases imported at once by doInitialSync.
    */
   private static final int THREAD_POOL_SIZE = 10;

   private static final int RETRY_WAIT_MS = 100;

   /**
    * Limit on consecutive failures before a retry loop gives up; a non-numeric system property
    * makes class initialization fail in parseInt.
    */
   private static final int MAX_RETRIES = Integer.parseInt(System.getProperty("com.ixsadex.mongodb.maxretries", "50"));

   /**
    * ts of the newest oplog entry the reader has seen; volatile because the reader writes it and
    * the indexer reads it in handleUpdate.
    */
   private volatile BSONTimestamp lastTimestamp;

   /**
    * Cleared by stop; ends runReader and makes initial sync stop and throw.
    */
   private volatile boolean keepReading = true;

   /**
    * Cleared by stop(false) to end the indexer at once, and by the indexer itself once
    * finishIndexing is set and the queue is empty.
    */
   private volatile boolean keepIndexing = true;

   private volatile boolean finishIndexing = false;

   /**
    * Per document id, a mark timestamp; processOplogEntry skips queued entries for that id older
    * than the mark, because the fetched document already reflects them.
    */
   private Map<Object, BSONTimestamp> idToTimestampMap = new HashMap<Object, BSONTimestamp>();

   /**
    * The same (id, mark) pairs in insertion order, so processOplogEntry can drop expired marks
    * from the front without scanning the map.
    */
   private BlockingDeque<Pair<Object, BSONTimestamp>> idToTimestampDeque = new LinkedBlockingDeque<Pair<Object, BSONTimestamp>>();

   /**
    * Patterns such as db.coll, db.* or *.*, taken from the comma-separated inclusion property.
    */
   private List<String> namespaceInclusions;

   private MongoClient mongoServer;

   private ConnectorOutput connectorOutput;

   private BasicDocumentConverter documentConverter;

   private Logger logger = LoggerFactory.getLogger(MongoDBSolrProcessor.class);

   private BlockingQueue<DBObject> dbObjectQueue;

   private ConnectorProperties properties;

   public MongoDBSolrProcessor() {

   }

   public MongoDBSolrProcessor(ConnectorProperties properties) {
      setProperties(properties);
   }

   public void setConnectorOutput(ConnectorOutput output) {
      this.connectorOutput = output;
   }

   public void setProperties(ConnectorProperties properties) {
      this.properties = properties;
   }

   public void setStartTimestamp(BSONTimestamp timestamp) {
      logger.info("The starting timestamp for this crawl is " + timestamp);
      this.lastTimestamp = timestamp;
   }

   /**
    * Builds the client, namespace patterns, document converter and queue. Any failure while
    * building the client is wrapped as UnknownMongoDBException. The converter class needs a public
    * no-arg constructor and must be a BasicDocumentConverter; otherwise
    * InvalidDocumentConverterClassException is thrown.
    */
   public void init() throws UnknownMongoDBException, InvalidDocumentConverterClassException {

      List<Map<String, Object>> hostsList = properties.getMongoDbListHosts();

      List<Map<String, Object>> credentialsList = properties.getMongoDbListCredentials();

      MongoDBReadPreference readPreference = properties.getReadPreference();

      List<Map<String, Object>> tagSetMapList = properties.getTagSetList();

      MongoClientOptions options = MongoDBUtils.configureMongoClientOptions(readPreference, MongoDBUtils.toTagSetList(tagSetMapList));

      try {
         List<ServerAddress> listServerAddress = MongoDBUtils.getListServerAddress(hostsList);

         // A null or empty credentials list yields a client without authentication.
         if (credentialsList == null || (credentialsList != null && credentialsList.isEmpty())) {
            mongoServer = new MongoClient(listServerAddress, options);
            logger.info("MongoClient created without credentials");
         } else {
            List<MongoCredential> listCredentials = MongoDBUtils.getListCredentials(credentialsList);

            mongoServer = new MongoClient(listServerAddress, listCredentials, options);
            logger.info("MongoClient created with credentials");
         }
      } catch (Throwable e) {
         throw new UnknownMongoDBException(e);
      }

      logger.info("MongoClientOptions: {}, ReadPreferences: {}", mongoServer.getMongoClientOptions(), mongoServer.getReadPreference());

      // An empty property gives an empty list. Then runReader queues nothing and acts only on drop
      // commands, and doInitialSync imports nothing and returns null.
      String collections = properties.getNamespaceInclusions().trim();

      if (!collections.isEmpty()) {
         namespaceInclusions = Arrays.asList(collections.split(","));
      } else {
         namespaceInclusions = new LinkedList<String>();
      }

      try {
         documentConverter = (BasicDocumentConverter) Class.forName(properties.getDocumentConverterClass()).newInstance();
      } catch (Exception e) {
         throw new InvalidDocumentConverterClassException(e);
      }

      // Created last, so the reader and indexer only get a queue once the client and converter are
      // in place.
      dbObjectQueue = new LinkedBlockingQueue<DBObject>(DOCUMENT_QUEUE_SIZE);
   }

   public void closeMongoConnection() {
      mongoServer.close();
   }

   /**
    * Treats any MongoException from listing collections as no read access, logging it instead of
    * throwing.
    */
   private boolean hasReadAccess(String databaseName) {
      boolean access;

      try {
         DB db = mongoServer.getDB(databaseName);

         // Listing the collections fails without read access to the database.
         db.getCollectionNames();

         access = true;
      } catch (MongoException ex) {
         logger.warn("Checking Read Access for " + databaseName + ", failed with the exception: " + ex.getMessage(), ex);

         access = false;
      }

      return access;
   }

   /**
    * Read access to either local or admin counts; admin is only probed when local fails.
    */
   public boolean hasAdminAccess() {
      return hasReadAccess("local") || hasReadAccess("admin");
   }

   /**
    * Runs until stop clears keepReading or an exception escapes. Requires init and
    * setStartTimestamp first.
    */
   public void runReader() throws Exception {
      logger.info("Starting BatchReader thread...");

      try {
         if (!hasAdminAccess())
            throw new MongoDBFailedAuthenticationException("You don't have read access to oplog.");

         DB mongoDBLocal = mongoServer.getDB("local");

         String oplogName = getOplogName(mongoDBLocal);

         if (oplogName == null)
            throw new OplogException("Oplog was not enabled on this server");

         DBCollection oplog = mongoDBLocal.getCollection(oplogName);

         // get the first operation, to make sure, that we collect everything
         BSONTimestamp earliest = (BSONTimestamp) oplog.find().limit(1).next().get("ts");
         // If the checkpoint is older than the earliest oplog entry, entries were lost, so reading
         // restarts there. Example: earliest (500,1), checkpoint (400,3) gives compareTo > 0, and
         // the query then asks for ts > (500,1).
         if (earliest.compareTo(lastTimestamp) > 0) {
            logger.warn("The initial check point is out of sync; doing a full re-crawl");
            lastTimestamp = earliest;
         }

         BasicDBObject query = new BasicDBObject("ts", new BasicDBObject("$gt", lastTimestamp));

         // The server-side ns filter is used only for one exact namespace; db.* and *.* contain
         // ".*" and are filtered client side below.
         if (namespaceInclusions.size() == 1) {
            String mongoDBColl = namespaceInclusions.get(0);

            if (!mongoDBColl.contains(".*")) {
               query.append("ns", mongoDBColl);
            }
         }

         // OPLOGREPLAY lets the server seek by the ts range, and TAILABLE keeps the cursor open at
         // the end of the capped collection, so tryNext returns null instead of ending.
         DBCursor cursor = oplog.find(query).addOption(Bytes.QUERYOPTION_OPLOGREPLAY).addOption(Bytes.QUERYOPTION_TAILABLE);

         int documentsRead = 0;

         boolean processEverything = namespaceInclusions.contains("*.*");

         // Counts consecutive transient failures; it is reset by the first successful tryNext
         // after them.
         int retryCount = 0;
         while (keepReading) {
            try {

               DBObject entry = cursor.tryNext();

               if (retryCount > 0) {
                  logger.info("Retry successful - continuing");
                  retryCount = 0;
               }

               // in case that there is no new entry, wait before polling the oplog again
               if (entry != null) {
                  // Updated for every entry, including filtered ones, so a recreated cursor
                  // resumes after skipped entries too.
                  lastTimestamp = (BSONTimestamp) entry.get("ts");
                  String op = (String) entry.get("op");

                  logger.debug("Processing oplog entry [" + lastTimestamp + "] op : " + op);

                  String namespace = (String) entry.get("ns");

                  // For ns shop.orders this yields shop.*, matching a database-wide pattern.
                  String wildcard = namespace.substring(0, namespace.indexOf(".") + 1) + "*";

                  // Insert, update and delete entries of included namespaces are queued; commands,
                  // db declarations and no-ops are not.
                  if (isUpdateOperation(op) && (processEverything || namespaceInclusions.contains(wildcard) || namespaceInclusions.contains(namespace))) {
                     try {
                        // remove fields that are not required
                        stripEntry((BasicDBObject) entry);

                        // Blocks while the queue holds DOCUMENT_QUEUE_SIZE entries. On
                        // interruption the entry is not queued and the interrupt flag is restored
                        // so later blocking calls see it.
                        dbObjectQueue.put(entry);
                     } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        logger.warn("Interrupted while waiting for space in the queue", e);
                     }

                     documentsRead++;

                     // Every batchSizeCommit queued entries, which must be positive, the reader
                     // checks that the oplog has not moved past lastTimestamp, failing with
                     // OplogOutOfSyncException if it has.
                     if (documentsRead % properties.getBatchSizeCommit() == 0) {
                        logger.info("Read " + documentsRead + " documents from oplog.");

                        earliest = (BSONTimestamp) oplog.find().limit(1).next().get("ts");
                        if (earliest.compareTo(lastTimestamp) > 0) {
                           throw new OplogOutOfSyncException();
                        }
                     }
                  } else if (op.equals("c")) {
                     // Command entries carry ns of the form db.$cmd, so the text before the first
                     // dot is the database. A drop removes that collection's documents from the
                     // output.
                     BasicDBObject oObject = (BasicDBObject) entry.get("o");

                     String collectionName = oObject.getString("drop");
                     if (collectionName != null) {
                        String databaseName = namespace.substring(0, namespace.indexOf('.'));

                        connectorOutput.deleteByNamespace(databaseName, collectionName);
                     }
                  }
               } else {
                  Thread.sleep(WAIT_FOR_OPLOG_ENTRY);
               }
            } catch (MongoNodeIsRecoveringException|MongoSocketReadException e) {
               retryCount++;

               if (retryCount > MAX_RETRIES) {
                  throw new Exception("Retry count too high (" + MAX_RETRIES + ") halting", e);
               } else {
                  logger.warn("Problem reading from oplog - trying again in " + RETRY_WAIT_MS + " milliseconds", e);
                  Thread.sleep(RETRY_WAIT_MS);

                  if (e instanceof MongoSocketReadException) {
                     logger.warn("Re-creating cursor");

                     cursor = oplog.find(new BasicDBObject("ts", new BasicDBObject("$gt", lastTimestamp)))
                        .addOption(Bytes.QUERYOPTION_OPLOGREPLAY).addOption(Bytes.QUERYOPTION_TAILABLE);
                  }
               }

            } catch (MongoCursorNotFoundException e) {
               logger.info("Cursor not found attempting to recover.");
               // attempt to recover from the last timestamp, unless the oplog no longer reaches back that far
               if (lastTimestamp != null) {
                  logger.info("Recovering from timestamp: " + lastTimestamp);
                  earliest = (BSONTimestamp) oplog.find().limit(1).next().get("ts");
                  if (earliest.compareTo(lastTimestamp) > 0) {
                     throw new OplogOutOfSyncException();
                  }

                  query.append("ts", new BasicDBObject("$gt", lastTimestamp));

                  cursor = oplog.find(query).addOption(Bytes.QUERYOPTION_OPLOGREPLAY).addOption(Bytes.QUERYOPTION_TAILABLE);
               }
            }
         }
      } finally {
         logger.info("Exiting reader thread");
      }
   }

   /**
    * Returns null when none of the three oplog collections exists.
    */
   private String getOplogName(DB mongoDBLocal) {
      String result = null;

      if (mongoDBLocal.collectionExists(OPLOG_MAIN_NAME)) {
         return OPLOG_MAIN_NAME;
      }

      if (mongoDBLocal.collectionExists(LOCAL_OPLOG_RS_NAME)) {
         return LOCAL_OPLOG_RS_NAME;
      }

      if (mongoDBLocal.collectionExists(OPLOG_RS_NAME)) {
         return OPLOG_RS_NAME;
      }

      return result;
   }

   private boolean isUpdateOperation(String op) {
      return !op.equals("c") && !op.equals("db") && !op.equals("n");
   }

   /**
    * Keeps only ts, o, op, ns and o2, the fields the indexer reads, to shrink queued entries.
    * Removal goes through the iterator to avoid ConcurrentModificationException.
    */
   private void stripEntry(BasicDBObject entry) {
      Iterator<Entry<String, Object>> fieldIterator = entry.entrySet().iterator();

      while (fieldIterator.hasNext()) {
         Entry<String, Object> field = fieldIterator.next();

         if (!(field.getKey().equals("ts")) && !(field.getKey().equals("o"))
            && !(field.getKey().equals("op")) && !(field.getKey().equals("ns")) && !(field.getKey().equals("o2"))) {
            fieldIterator.remove();
         }
      }
   }

   /**
    * Polls without blocking and sleeps when the queue is empty. Every batchSizeCommit-th entry
    * gets the commit flag; with 100, entries 100, 200 and so on. The flag only takes effect when
    * that entry goes through handleUpdate.
    */
   public void runIndexer() throws Exception {
      try {
         logger.info("Starting indexer thread...");

         int documentsCounter = 0;

         while (keepIndexing) {
            boolean commit = false;

            BasicDBObject oplogEntry = (BasicDBObject) dbObjectQueue.poll();

            if (oplogEntry != null) {
               documentsCounter++;

               if (documentsCounter >= properties.getBatchSizeCommit()) {
                  commit = true;
                  documentsCounter = 0;
                  logger.info("Indexer: Adding a Command commit.");
               }

               processOplogEntry(oplogEntry, commit);
            } else {
               // With finishIndexing set, the indexer exits only once it finds the queue empty, so
               // already queued entries are still processed.
               if (finishIndexing) {
                  keepIndexing = false;
               } else {
                  logger.trace("Indexer sleeping for " + WAIT_FOR_OPLOG_ENTRY + " milliseconds");

                  Thread.sleep(WAIT_FOR_OPLOG_ENTRY);
               }
            }
         }

         logger.info("Exiting indexer thread");
      } catch (Throwable t) {
         logger.warn("Exiting indexer thread with exception", t);
         // Any Throwable, including errors, leaves the loop and is rethrown wrapped in an
         // Exception.
         throw new Exception(t);
      }
   }

   /**
    * Always stops the reader and any initial sync. true lets the indexer drain the queue; false
    * stops it after the current entry and also ends pullFromMaster retries.
    */
   public void stop(boolean finishIndexing) {
      keepReading = false;

      if (finishIndexing) {
         this.finishIndexing = true;
      } else {
         this.keepIndexing = false;
      }
   }

   /**
    * Entries without an id are logged and dropped. A delete sends id.toString() as the output id.
    */
   private void processOplogEntry(BasicDBObject oplogEntry, boolean commit) throws Exception {
      BSONTimestamp oplogEntryTimestamp = (BSONTimestamp) oplogEntry.get("ts");
      String operation = (String) oplogEntry.get("op");

      Object id = retrieveObjectIdFromOplogEntry(oplogEntry);

      if (id == null) {
         logger.error("Cannot retrieve _id from oplogEntry " + oplogEntryTimestamp);
         return;
      }

      BSONTimestamp mapTimestamp = idToTimestampMap.get(id);

      // A mark newer than this entry means the document was fetched after this change, so sending
      // it again is redundant.
      if (mapTimestamp != null && mapTimestamp.compareTo(oplogEntryTimestamp) > 0) {
         logger.info("Skipping oplog entry " + oplogEntryTimestamp.toString());
      } else {
         // get the operation
         if (operation.equals("i")) {
            handleUpdate(oplogEntry, id, true, commit);
         } else if (operation.equals("u")) {
            handleUpdate(oplogEntry, id, false, commit);
         } else if (operation.equals("d")) {
            connectorOutput.deleteById(id.toString());
         }
      }

      // Drops marks at or before this entry's ts from the front of the deque. Later entries for
      // those ids are newer than any fetch the mark stood for, so they must be processed again.
      while (!idToTimestampDeque.isEmpty() && idToTimestampDeque.getFirst().getValue1().compareTo(oplogEntryTimestamp) <= 0) {
         id = idToTimestampDeque.getFirst().getValue0();
         idToTimestampDeque.removeFirst();

         idToTimestampMap.remove(id);
      }
   }

   /**
    * Inserts and deletes carry _id in o. Update entries hold the modification in o and the target
    * _id in o2, hence the fallback. When _id is not an ObjectId, getObjectId throws and the raw
    * value is used.
    */
   private Object retrieveObjectIdFromOplogEntry(BasicDBObject oplogEntry) {
      Object id = null;

      // fetch the object-id
      BasicDBObject oObject = (BasicDBObject) oplogEntry.get("o");

      if (oObject != null) {
         try {
            id = oObject.getObjectId("_id");
         } catch (Throwable t) {
            logger.warn("Unable to getObjectId on entry", t.getMessage());
            logger.warn("Trying oplogEntry.get(\"_id\")");
            id = oObject.get("_id");
         }
      }

      if (id == null) {
         oObject = (BasicDBObject) oplogEntry.get("o2");

         if (oObject != null) {
            try {
               id = oObject.getObjectId("_id");
            } catch (Throwable t) {
               logger.warn("Unable to getObjectId on entry", t.getMessage());
               id = oObject.get("_id");
            }
         }
      }

      return id;
   }

   /**
    * Splits at the first dot, so shop.orders.archive gives database shop and collection
    * orders.archive. It returns the current stored document, or null if none matches.
    */
   private DBObject pullFromMaster(String namespace, Object id) throws Exception {
      int dot = namespace.indexOf('.');

      String dbName = namespace.substring(0, dot);
      String collectionName = namespace.substring(dot + 1);

      DB db = mongoServer.getDB(dbName);
      DBCollection collection = db.getCollection(collectionName);

      BasicDBObject query = new BasicDBObject("_id", id);

      DBObject document = null;

      int retryCount = 0;

      // If stop(false) is called during retries, the loop exits with document still null.
      // handleUpdate then skips the entry, as the indexer is stopping.
      while (keepIndexing) {
         try {
            document = collection.findOne(query);

            if (retryCount > 0) {
               logger.info("Document get retry was successful - continuing");
            }
            break;
         } catch (MongoNodeIsRecoveringException|MongoSocketReadException e) {
            retryCount++;
            if (retryCount > MAX_RETRIES) {
               // Gives up after MAX_RETRIES consecutive node recovery or socket read errors,
               // wrapping the last one.
               throw new Exception("Too many retries (" + MAX_RETRIES + ") when getting document ID: " + id.toString(), e);
            } else {
               logger.warn("Error while getting item record - retrying in " + RETRY_WAIT_MS + " milliseconds", e);
               Thread.sleep(RETRY_WAIT_MS);
            }
         }

      }

      return document;
   }

   /**
    * Sends the full current document from the server rather than applying the oplog change, so
    * inserts and updates both resend whole documents. A missing document while still indexing
    * means it was removed later, so it is deleted from the output.
    */
   private void handleUpdate(BasicDBObject oplogEntry, Object id, boolean isNew, boolean commit) throws Exception {
      DBObject document = pullFromMaster(oplogEntry.getString("ns"), id);

      if (document == null && !keepIndexing) {
         return;
      }

      if (document == null) {
         // maybe the document is *gone*
         connectorOutput.deleteById(id.toString());
      } else {
         PipelineDocument solrDocument = documentConverter.convert(document);

         // add the oplog timestamp
         solrDocument.addField(TIMESTAMP_FIELD_NAME, oplogEntry.get("ts"));

         if (commit) {
            solrDocument.addCommand(Command.COMMAND_COMMIT);
         }

         if (isNew) {
            connectorOutput.sendDocument(solrDocument, "new");
         } else {
            connectorOutput.sendDocument(solrDocument, "updated");
         }

         logger.debug("Updating Solr document: " + solrDocument.getId());
      }

      // BSONTimestamp's initial increment = 1
      BSONTimestamp markTimestamp = new BSONTimestamp(lastTimestamp.getTime(), 1);

      idToTimestampMap.put(id, markTimestamp);
      // The deque is unbounded, so this put does not block.
      idToTimestampDeque.put(Pair.with((Object) id, markTimestamp));
   }

   /**
    * Does initial import and returns start date of the import
    */
   public Date doInitialSync() throws Exception {
      logger.info("Starting doInitialSync() method");

      // A stop before the import starts fails at once rather than returning a start time.
      if (!keepReading) {
         throw new InitialSyncInterruptedException();
      }

      // prepare databases to import
      HashSet<String> toBeImported = new HashSet<String>();

      // Each pattern contributes the text before its first dot as a database; *.* instead takes
      // every database on the server.
      if (!namespaceInclusions.contains("*.*")) {
         for (String ns : namespaceInclusions) {
            String db = ns.substring(0, ns.indexOf("."));

            toBeImported.add(db);
         }
      } else {
         toBeImported.addAll(mongoServer.getDatabaseNames());
      }

      toBeImported.remove("local");
      toBeImported.remove("admin");

      List<DB> databases = new LinkedList<DB>();

      Date startTime = null;

      // Without local or admin access, each database is checked. An unreadable one fails the sync
      // when databases are listed explicitly, but is skipped under *.*.
      if (!hasAdminAccess()) {
         for (String dbName : toBeImported) {
            DB db = mongoServer.getDB(dbName);

            if (!hasReadAccess(dbName)) {

               if (!namespaceInclusions.contains("*.*")) {
                  throw new MongoDBFailedAuthenticationException("You don't have read-access to database: " + dbName);
               }
            } else
               databases.add(db);
         }
      } else {
         for (String dbName : toBeImported) {
            databases.add(mongoServer.getDB(dbName));
         }
      }

      // The start time is the server's localTime from serverStatus, else the local clock. It stays
      // null when there is nothing to import.
      if (!databases.isEmpty()) {
         CommandResult result = databases.get(0).command(new BasicDBObject("serverStatus", 1));

         startTime = result.getDate("localTime");

         if (startTime == null)
            startTime = new Date();

         logger.info("Initial sync started at " + startTime);
      }

      ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

      List<Future<Object>> results = new LinkedList<Future<Object>>();

      for (DB db : databases)
         results.add(executorService.submit(new DBImporter(db)));

      // shutdown accepts no new tasks but lets the submitted imports run to completion.
      executorService.shutdown();

      for (Future<Object> future : results) {
         // get rethrows a task's failure as ExecutionException, and the remaining futures are then
         // not awaited.
         future.get();
      }

      // A stop during the import reports an incomplete copy instead of returning the start time.
      if (!keepReading) {
         throw new InitialSyncInterruptedException();
      }

      logger.info("Exiting doInitialSync() method");

      return startTime;
   }

   /**
    * Imports the included collections of one database on a pool thread, sharing
    * namespaceInclusions, documentConverter and connectorOutput with the other tasks.
    */
   class DBImporter implements Callable<Object> {
      private DB mongoDB;

      public DBImporter(DB mongoDB) {
         this.mongoDB = mongoDB;
      }

      @Override
      public Object call() throws Exception {
         String dbName = mongoDB.getName();
         Set<String> collections = mongoDB.getCollectionNames();

         boolean importEverything = namespaceInclusions.contains("*.*");

         for (String collectionName : collections) {
            String namespace = dbName + "." + collectionName;
            String dbWildcard = dbName + ".*";

            if (!keepReading) {
               break;
            }

            int retryCount = 0;

            if (importEverything || namespaceInclusions.contains(namespace) || namespaceInclusions.contains(dbWildcard)) {
               DBCollection coll = mongoDB.getCollection(collectionName);

               // NOTIMEOUT stops the server from closing the cursor during a long, slow import.
               DBCursor cursor = coll.find().addOption(Bytes.QUERYOPTION_NOTIMEOUT);

               try {
                  int documentsCounter = 0;

                  while (keepReading) {
                     try {
                        if (!cursor.hasNext()) {
                           break;
                        }

                        documentsCounter++;

                        // The fetch time covers both reading the document and converting it.
                        long startTime = System.nanoTime();

                        DBObject document = cursor.next();

                        if (retryCount > 0) {
                           logger.info("initial sync retry was successful - continuing");
                           retryCount = 0;
                        }

                        PipelineDocument solrDocument = documentConverter.convert(document);

                        long endTime = System.nanoTime();

                        Fetcher.addFetchTimeField(solrDocument, (endTime - startTime));

                        // add a '_namespace' field
                        solrDocument.addField(NAMESPACE_FIELD_NAME, namespace);

                        // The counter is per collection, so with a batch size of 1000 the 1000th,
                        // 2000th and so on document of each collection carries a commit.
                        if (documentsCounter >= properties.getBatchSizeCommit()) {
                           solrDocument.addCommand(Command.COMMAND_COMMIT);

                           documentsCounter = 0;
                        }

                        connectorOutput.sendDocument(solrDocument, "new");
                     } catch (MongoNodeIsRecoveringException|MongoSocketReadException|MongoCursorNotFoundException e) {
                        retryCount++;
                        if (retryCount > MAX_RETRIES) {
                           throw new Exception("Retry count too high (" + MAX_RETRIES + ") halting initial sync", e);
                        } else {
                           logger.warn(String.format("Problem reading during initial sync - trying again in %s milliseconds", RETRY_WAIT_MS), e);
                           Thread.sleep(RETRY_WAIT_MS);

                           if (e instanceof MongoCursorNotFoundException || e instanceof MongoSocketReadException) {
                              logger.warn("Re-creating cursor");

                              try {
                                 cursor.close();
                              } catch (RuntimeException e1) {
                                 logger.warn("Error closing previous initial sync cursor", e1);
                              }

                              cursor = coll.find().addOption(Bytes.QUERYOPTION_NOTIMEOUT);
                           }

                        }
                     }
                  }
               } finally {
                  // Closes whichever cursor is current, including one recreated by a retry.
                  cursor.close();
               }
            }
         }

         return null;
      }
   }
}
