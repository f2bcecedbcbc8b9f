/*
 * Stores connector crawl data in a file-backed MapDB database, one directory per connector name
 * and data source id, where each named tree map serves as a table. doOpen creates the directory,
 * opens the DB on a separate thread that it waits for, then fills an in-memory cache with every
 * named map the DB holds. Item reads, inserts and removals go through that cache, while doVisit
 * reads the tree map directly from the DB. Transactions are disabled when the DB is built, and
 * commit is called on batch commit, rename and close. doOpen must run before any other method,
 * because it is the only place db is assigned.
 */
package com.ixsadex.connectors.db.impl;

import com.ixsadex.Constants;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.db.DbVisitor;

import java.io.File;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;

import org.apache.commons.io.FileUtils;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapDbConnectorDb extends ConnectorDb {
  
  private static final Logger LOG = LoggerFactory.getLogger(MapDbConnectorDb.class);

  private int batch;
  private DB db;
  /**
   * Cache of open tables keyed by name, filled by doOpen, doInitTable and doRenameTable and pruned
   * by doDropTable; a table missing here counts as missing for get, insert, remove, hasTable and
   * stats even if the DB holds it.
   */
  private Map<String, ConcurrentNavigableMap> tables = new ConcurrentHashMap<String, ConcurrentNavigableMap>();

  private String getPath() {
    // The path is CONNECTORS_CRAWLDB_DIR/connectorName/dsId/mapdb, so each data source of each
    // connector gets its own database directory.
    return Constants.CONNECTORS_CRAWLDB_DIR + File.separator + connectorName + File.separator + dsId + File.separator + "mapdb";
  }

  @Override
  protected void doOpen() throws Exception {
    // Cleared first so that reopening rebuilds the cache from the DB contents and not from a
    // previous session.
    tables.clear();
    final File f = new File(getPath());
    if (!f.exists()) {
      if (!f.mkdirs()) {
        throw new Exception("Directory " + f.getAbsolutePath() + " could not be created.");  
      }
    }
    // The DB is built on its own thread, which is joined before continuing; a RuntimeException
    // from make is logged and rethrown only within that thread, so it does not reach doOpen's
    // caller.
    Thread t = new Thread("MapDb open thread") {
      public void run() {
        try {
          db = DBMaker.newFileDB(new File(f, "data"))
              .closeOnJvmShutdown()
              .cacheSize(1024)
              .strictDBGet()
              .cacheLRUEnable()
              .mmapFileEnable()
              .transactionDisable()
              .make();
        } catch (RuntimeException re) {
          LOG.error("Runtime exception occurred in the MapDb open thread while trying to create the DB.", re);
          throw re;
        }
      }
    };
    t.start();
    try {
      // If the wait is interrupted, only a warning is logged and the method goes on to read db.
      t.join();
    } catch (InterruptedException e) {
      LOG.warn("Interrupted when opening DB");
    }
    
    // create tables cache
    Map<String, Object> m = db.getAll();
    // Every named object in the DB is cast to ConcurrentNavigableMap, so the DB is expected to
    // hold only tree maps.
    for (Map.Entry<String, Object> e : m.entrySet()) {
      tables.put(e.getKey(), (ConcurrentNavigableMap) e.getValue());
    }
  }

  @Override
  protected void doDropDb() throws Exception {
    FileUtils.deleteDirectory(new File(getPath()));
  }

  @Override
  protected void doClose() throws Exception {
    // Close runs commit, compact and close in that order on a dedicated thread and waits for it,
    // logging only a warning if interrupted.
    Thread t = new Thread("MapDb close") {
      public void run() {
        db.commit();
        db.compact();
        db.close();
      }
    };
    t.start();
    try {
      t.join();
    } catch (InterruptedException e) {
      LOG.warn("Interrupted when closing DB");
    }
  }

  @Override
  protected Object doGetItem(String table, String id) throws Exception {
    // An unknown table yields null here, while insert and remove throw for the same case.
    Map<String, Object> m = tables.get(table);
    if (m == null) {
      return null;
    }
    return m.get(id);
  }

  @Override
  protected void doBeginUpdates(String batchId) throws Exception {
  }

  @Override
  protected synchronized void doCommitUpdates(String batchId) throws Exception {
    // Synchronized so concurrent batch commits do not call db.commit at the same time.
    db.commit();
  }

  @Override
  protected void doInsertItem(String table, String id, Object item) throws Exception {
    Map<String, Object> m = tables.get(table);
    if (m == null) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    m.put(id, item);
  }

  @Override
  protected Object doRemoveItem(String table, String id) throws Exception {
    Map<String, Object> m = tables.get(table);
    if (m == null) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    Object res = m.remove(id);
    return res;
  }

  @Override
  protected synchronized void doInitTable(String name) throws Exception {
    // Initializing a table twice is a no-op apart from an info log.
    if (tables.containsKey(name)) {
      LOG.info("Table '" + name + "' already initialized.");
      return;
    }
    Map<String, Object> m = null;
    BTreeMap map;
    // A missing tree map is created, and an existing one is reopened, so stored data survives a
    // restart.
    if (!db.exists(name)) {
      // create the table
      DB.BTreeMapMaker maker = db.createTreeMap(name);
      map = maker.make();
    } else {
      map = db.getTreeMap(name);
    }
    tables.put(name, map);
    LOG.info("Initialized table '" + name + "'");
  }

  @Override
  protected void doVisit(String table, DbVisitor visitor) throws Exception {
    // Existence is checked against the DB rather than the cache, so a stored table can be visited
    // before doInitTable runs.
    if (!db.exists(table)) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    NavigableMap<String,Object> m = db.getTreeMap(table);
    // scan between keys
    if (visitor.getStartKey() != null) {
      // Both bounds are inclusive: start "b" and end "d" visit keys b through d in key order.
      m = m.tailMap(visitor.getStartKey(), true);
    }
    if (visitor.getEndKey() != null) {
      m = m.headMap(visitor.getEndKey(), true);
    }
    long cnt = 0;
    for (Map.Entry<String, Object> e : m.entrySet()) {
      visitor.visit(e.getKey(), e.getValue());
      cnt++;
      // The limit is checked after each visit, so getRows 2 visits two entries; a limit of 0 or
      // below still visits the first entry of a non-empty range.
      if (cnt >= visitor.getRows()) {
        break;
      }
    }
  }

  @Override
  protected Set<String> doListTables() throws Exception {
    // Returns the cache's live key set, so later table changes show through to the caller.
    return tables.keySet();
  }

  @Override
  protected boolean doDropTable(String name) throws Exception {
    tables.remove(name);
    // The result reports whether the DB held the table before it was deleted.
    boolean res = db.exists(name);
    db.delete(name);
    return res;
  }

  @Override
  protected void doRenameTable(String oldName, String newName)
      throws Exception {
    if (!tables.containsKey(oldName)) {
      throw new Exception("Table '" + oldName + "' does not exist.");
    }
    tables.remove(oldName);
    // Commits before renaming, then caches the renamed table under its new name by reopening it.
    db.commit();
    db.rename(oldName,  newName);
    tables.put(newName, db.getTreeMap(newName));
  }

  @Override
  public boolean hasTable(String name) throws Exception {
    return tables.containsKey(name);
  }


  @Override
  protected Map<String, Object> doGetTableStats(String table) throws Exception {
    if (!hasTable(table)) {
      return null;
    }
    Map<String, Object> res = new TreeMap<String, Object>();
    // count is the number of entries currently in the cached map.
    res.put("count", tables.get(table).size());
    return res;
  } 

}
