/*
 * Persists named key-value tables for one connector data source in a MapDB file under a
 * per-connector, per-source directory. doOpen creates the directory, opens the file on a helper
 * thread and loads every named object into the tables cache. Item reads, writes, removals and
 * stats then go through that cache, while doVisit and the drop and rename operations also consult
 * the DB directly. doClose commits, compacts and closes the DB, and it is skipped when doDropDb
 * has already deleted the directory. Opening must come first, because db and the cache are only
 * filled there.
 */
package com.ixsadex.connectors.db.impl;

import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.db.AbstractConnectorDb;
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

/**
 * MapDB-based implementation with multiple tables and persistence.
 */
public class MapDbConnectorDb extends AbstractConnectorDb {

  private static final Logger LOG = LoggerFactory.getLogger(MapDbConnectorDb.class);

  // shared by underlying tables
  private DB db;

  // tables in this collection
  private Map<String,ConcurrentNavigableMap> tables = new ConcurrentHashMap<>();

  /**
   * For example, connectorName "web" and dsId "ds1" give CONNECTORS_CRAWLDB_DIR/web/ds1/mapdb;
   * doOpen, doClose and doDropDb all resolve this same directory.
   */
  private String getPath(){
    // path to the directory holding the crawl db
    return  ConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator + connectorName + File.separator + dsId + File.separator + "mapdb";
  }

  @Override
  protected void doOpen() throws Exception {

    // Clears names from any earlier open, so only tables in the file just opened are listed.
    tables.clear();

    File filePath = new File(getPath());

    if (!filePath.exists()){
      if (!filePath.mkdirs()){
        throw new Exception("Directory " + filePath.getAbsolutePath() + " could not be created.");
      }
    }

    final File crawlDbFile = new File(filePath, "data");
    // Opening runs on its own thread and is joined right away, so the caller still blocks until
    // the file is open or creation has failed.
    Thread openThread = new Thread("MapDb open thread"){
      @Override
      public void run() {
        try {
          db = DBMaker.newFileDB(crawlDbFile)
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
    openThread.start();
    try { openThread.join(); } catch (InterruptedException e) {LOG.warn("Interrupted when opening DB");}
    // A failed creation in the thread leaves db unset, and an interrupted join also falls through
    // to here, so a null db is reported as a corrupt file.
    if (db == null){
      throw new Exception(String.format("Crawl database file %s appears to be corrupted.", crawlDbFile.getAbsolutePath()));
    }

    // load all existing tables
    Map<String,Object> m = db.getAll();
    // Every named object in the file is cast to a navigable map, so the file is expected to hold
    // only tables created by doInitTable.
    for (Map.Entry<String,Object> e : m.entrySet())
      tables.put(e.getKey(), (ConcurrentNavigableMap) e.getValue());
  }

  @Override
  protected void doDropDb() throws Exception {
    FileUtils.deleteDirectory(new File(getPath()));
  }

  @Override
  protected void doClose() throws Exception {
    File filePath = new File(getPath());

    // doDropDb deletes this directory without closing the DB, so a close after a drop stops here
    // instead of committing to a deleted file.
    if(!filePath.exists()){
      LOG.warn("MapDB for {} was already dropped, not closing", dsId);
      return;
    }

    // Pending writes are committed before the store is compacted and closed; close must come last
    // because db cannot be used afterwards.
    Thread closeThread = new Thread("MapDb close"){
      @Override
      public void run() {
        db.commit();
        db.compact();
        db.close();
      }
    };
    closeThread.start();
    try { closeThread.join(); } catch (InterruptedException e) {
      LOG.warn("Interrupted when closing DB");
    }
  }

  @Override
  protected Object doGetItem(String table, String id) throws Exception {
    // An unknown table reads as a missing item rather than an error, unlike insert and remove,
    // which throw.
    Map<String,Object> m = tables.get(table);
    if (m == null)
      return null;

    return m.get(id);
  }

  @Override
  protected void doBeginUpdates(String batchId) throws Exception {
  }

  /**
   * Writes go straight into the tree maps, so the commit is the only batch boundary; it is
   * synchronized so two batches cannot commit at once.
   */
  @Override
  protected synchronized void doCommitUpdates(String batchId) throws Exception {
    db.commit();
  }

  @Override
  protected void doInsertItem(String table, String id, Object item) throws Exception {
    Map<String,Object> m = tables.get(table);
    if (m == null)
      throw new Exception("Table '"+table+"' does not exist.");

    m.put(id, item);
  }

  @Override
  protected Object doRemoveItem(String table, String id) throws Exception {
    Map<String,Object> m = tables.get(table);
    if (m == null)
      throw new Exception("Table '"+table+"' does not exist.");

    Object res = m.remove(id);
    return res;
  }

  @Override
  protected synchronized void doInitTable(String name) throws Exception {
    // Repeat calls do no harm, because a table that is already cached is kept as it is.
    if (tables.containsKey(name)) {
      LOG.info("Table '"+name+"' already initialized.");
      return;
    }

    ConcurrentNavigableMap<String,Object> m = null;
    BTreeMap map;
    // A table already stored in the file but not yet cached is reopened with its data instead of
    // being recreated.
    if (!db.exists(name)) {
      DB.BTreeMapMaker maker = db.createTreeMap(name);
      map = maker.make();
    }
    else
      map = db.getTreeMap(name);

    tables.put(name, map);
    LOG.info("Initialized table '"+name+"'");
  }

  @Override
  protected void doVisit(String table, DbVisitor visitor) throws Exception {

    // Checks the file rather than the cache, and the tree map is read from db directly.
    if (!db.exists(table)){
      throw new Exception("Table '"+table+"' does not exist.");
    }

    NavigableMap<String,Object> m = db.getTreeMap(table);
    // Both bounds are inclusive: start "b" and end "d" over keys a, b, c, d, e visit b, c and d in
    // key order.
    if (visitor.getStartKey() != null)
      m = m.tailMap(visitor.getStartKey(), true);
    if (visitor.getEndKey() != null)
      m = m.headMap(visitor.getEndKey(), true);

    long cnt = 0;
    for (Map.Entry<String,Object> e : m.entrySet()) {
      visitor.visit(e.getKey(), e.getValue());

      ++cnt;
      // The count is checked after each visit, so a row limit of 0 or 1 still visits exactly one
      // entry.
      if (cnt >= visitor.getRows())
        break;
    }
  }

  @Override
  protected Set<String> doListTables() throws Exception {
    // Returns the cache's live key view, which changes as tables are added or dropped.
    return tables.keySet();
  }

  @Override
  protected boolean doDropTable(String name) throws Exception {
    // Removed from the cache first, then from the file; res records existence before the delete,
    // so dropping an unknown name returns false.
    tables.remove(name);

    boolean res = db.exists(name);
    db.delete(name);
    return res;  // whether the table existed before the delete
  }

  @Override
  protected void doRenameTable(String oldName, String newName) throws Exception {
    if (!tables.containsKey(oldName))
      throw new Exception("Table '"+oldName+"' does not exist.");

    tables.remove(oldName);
    // Pending writes are committed before the rename, and the cache then gets the tree map under
    // its new name.
    db.commit();
    db.rename(oldName, newName);
    tables.put(newName, db.getTreeMap(newName));
  }

  @Override
  public boolean hasTable(String name) throws Exception {
    return tables.containsKey(name);
  }

  @Override
  protected Map<String,Object> doGetTableStats(String table) throws Exception {
    // An unknown table yields null rather than an empty map; otherwise only the entry count is
    // reported, under "count".
    if (!hasTable(table)) return null;

    Map<String,Object> res = new TreeMap<String,Object>();
    res.put("count", tables.get(table).size());
    return res;
  }
}
