/*
 * Stores connector tables in one MapDB file under a directory per connector and data source, with
 * each table held as a MapDB tree map. A persistent table_name_map maps each logical table name to
 * a random UUID under which its tree map is stored. Every item, visit, stats, drop and rename call
 * first resolves that name and throws, returns null or returns false when it is missing. doOpen
 * must succeed before any other call, since it sets db and tableNameMap. Writes are transactional
 * and become durable only when doCommitUpdates or doClose commits.
 */
package com.ixsadex.connectors.db.impl;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.db.AbstractConnectorDb;
import com.ixsadex.connectors.db.DbVisitor;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentNavigableMap;

import org.apache.commons.io.FileUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapDbConnectorDb extends AbstractConnectorDb {

  private static final Logger LOG = LoggerFactory.getLogger(MapDbConnectorDb.class);

  private static final String TABLE_NAME_MAP = "table_name_map";
  /**
   * Ends with the separator, so getPath can append the connector name directly.
   */
  private static final String MAPDB_ROOT = ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator;

  private final String mapdbRootPath;

  private DB db;
  /**
   * Logical table name to UUID storage name; it is itself a tree map in the same db, so it
   * survives reopening and is committed together with the data.
   */
  private ConcurrentNavigableMap<String, String> tableNameMap;

  public MapDbConnectorDb() {
    this(MAPDB_ROOT);
  }

  /**
   * Lets tests use a different root directory instead of the crawl db constant.
   */
  @VisibleForTesting
  public MapDbConnectorDb(String mapdbRootPath) {
    this.mapdbRootPath = mapdbRootPath;
  }

  @Override
  protected void doOpen() throws Exception {

    File filePath = new File(getPath());
    if (!filePath.exists()) {
      if (!filePath.mkdirs()) {
        throw new Exception("Directory " + filePath.getAbsolutePath() + " could not be created.");
      }
    }
    final File crawlDbFile = new File(filePath, "data");
    // The DB is built on a separate thread that is then joined; a RuntimeException there is logged
    // and ends that thread with db still null, which the null check below reports as a corrupted
    // file.
    Thread openThread = new Thread("MapDb open thread") {
      public void run() {
        try {
          // With transactionEnable, changes persist only once commit runs; closeOnJvmShutdown
          // closes the file when the JVM exits.
          db = DBMaker.fileDB(crawlDbFile).closeOnJvmShutdown().allocateStartSize(1024).transactionEnable().make();
          tableNameMap =
              db.treeMap(TABLE_NAME_MAP, Serializer.STRING, Serializer.STRING).createOrOpen();
        } catch (RuntimeException re) {
          LOG.error("Runtime exception occurred in the MapDb open thread while trying to create the DB.", re);
          throw re;
        }
      }
    };
    openThread.start();
    try {
      openThread.join();
    } catch (InterruptedException e) {
      // The interrupt status is restored; if db has not been set by then, the null check below
      // also reports it as corrupted.
      Thread.currentThread().interrupt();
      LOG.warn("Interrupted when opening DB");
    }

    if (db == null) {
      throw new Exception(
          String.format("Crawl database file %s appears to be corrupted.", crawlDbFile.getAbsolutePath()));
    }
  }

  @Override
  protected void doDropDb() throws Exception {
    // Removes the whole mapdb directory including the data file, so a later doClose finds no
    // directory and returns without closing.
    FileUtils.deleteDirectory(new File(getPath()));
  }

  @Override
  protected void doClose() {
    File filePath = new File(getPath());
    if (!filePath.exists()) {
      LOG.warn("MapDB for {} was already dropped, not closing", dsId);
      return;
    }
    // Commits first so the pending transaction is written before the store is compacted and
    // closed.
    Thread closeThread = new Thread("MapDb close") {
      public void run() {
        db.commit();
        db.getStore().compact();
        db.close();
      }
    };
    closeThread.start();
    try {
      closeThread.join();
    } catch (InterruptedException e) {
      LOG.warn("Interrupted when closing DB");
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Object doGetItem(String table, String id) {
    String realTableName = tableNameMap.get(table);
    LOG.debug("Do get item. TableName={}, RealTableName={}", table, realTableName);
    if (realTableName == null) {
      return null; // table does not exist
    }
    NavigableMap<String, Object> map = (NavigableMap<String, Object>) db.get(realTableName);
    // A name mapping whose tree map is absent yields null here, while insert and remove throw for
    // the same case.
    if (map == null) {
      return null;
    } else {
      return map.get(id);
    }
  }

  @Override
  protected void doBeginUpdates(String batchId) {
    // No op
  }

  @Override
  protected synchronized void doCommitUpdates(String batchId) {
    // Synchronized so concurrent commits run one at a time; doBeginUpdates is a no-op, so a commit
    // covers every write made since the previous commit.
    db.commit();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doInsertItem(String table, String id, Object item) throws Exception {
    String realTableName = tableNameMap.get(table);
    LOG.debug("Do insert item. TableName={}, RealTableName={}", table, realTableName);
    if (realTableName == null) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    NavigableMap<String, Object> map = (NavigableMap<String, Object>) db.get(realTableName);
    if (map == null) {
      throw new Exception("Table '" + table + "' has a realTableName mapping '" + realTableName + "' " +
          "but that table does not exist.");
    }
    // put replaces any existing value stored under the same id.
    map.put(id, item);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Object doRemoveItem(String table, String id) throws Exception {
    String realTableName = tableNameMap.get(table);
    LOG.debug("Do remove item. TableName={}, RealTableName={}", table, realTableName);
    if (realTableName == null) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    NavigableMap<String, Object> map = (NavigableMap<String, Object>) db.get(realTableName);
    if (map == null) {
      throw new Exception("Table '" + table + "' has a realTableName mapping '" + realTableName + "' but that table does not exist.");
    }
    return map.remove(id);
  }

  @Override
  protected synchronized void doInitTable(String table) {
    // Reuses an existing mapping and creates the tree map only if it is missing, so calling this
    // twice for a table keeps its data.
    String realTableName = tableNameMap.get(table);
    if (realTableName == null) {
      // A fresh UUID for each new table keeps the storage name independent of the logical name,
      // which is what lets a rename just repoint the mapping.
      realTableName = UUID.randomUUID().toString();
      tableNameMap.put(table, realTableName);
    }
    if (!db.exists(realTableName)) {
      db.treeMap(realTableName).create();
    }
    LOG.info("Initialized table. TableName={}, RealTableName={}", table, realTableName);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doVisit(String table, final DbVisitor visitor) throws Exception {
    String realTableName = tableNameMap.get(table);
    LOG.debug("DoVisit table. TableName={}, RealTableName={}", table, realTableName);
    if (realTableName == null) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    if (!db.exists(realTableName)) {
      throw new Exception("Table '" + table + "' has a realTableName mapping '" + realTableName + "' but that table does not exist.");
    }
    NavigableMap<String, Object> m = (NavigableMap<String, Object>) db.get(realTableName);
    // Both bounds are inclusive: with start "b" and end "d" over keys a to e, the visitor sees b,
    // c and d.
    if (visitor.getStartKey() != null) {
      m = m.tailMap(visitor.getStartKey(), true);
    }
    if (visitor.getEndKey() != null) {
      m = m.headMap(visitor.getEndKey(), true);
    }
    long cnt = 0l;
    for (Map.Entry<String, Object> e : m.entrySet()) {
      visitor.visit(e.getKey(), e.getValue());
      // The count is checked after each visit, so rows = 3 stops after three entries, and rows of
      // 0 or less still visits the first entry.
      if (++cnt >= visitor.getRows()) {
        break;
      }
    }
  }

  @Override
  protected Set<String> doListTables() {
    Set<String> names = new HashSet<>();
    // Returns a copy, so callers never iterate the live name map.
    names.addAll(tableNameMap.keySet());
    return names;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected boolean doDropTable(String table) {
    String realTableName = tableNameMap.get(table);
    LOG.debug("Do drop table. TableName={}, RealTableName={}", table, realTableName);
    if (realTableName != null) {
      NavigableMap<String, Object> m = (NavigableMap<String, Object>) db.get(realTableName);
      // Only the entries are cleared and the logical name removed; the UUID-named tree map stays
      // in the db, and the result is true only if a mapping existed.
      m.clear();
    }
    tableNameMap.remove(table);
    return realTableName != null;
  }

  @Override
  protected void doRenameTable(String oldTableName, String newTableName) throws Exception {
    // No data is copied, and any mapping newTableName already had is overwritten.
    String realNameOfTable = tableNameMap.get(oldTableName);
    LOG.debug("Do rename table. OldTableName={}, NewTableName={}, RealTableName={}", oldTableName, newTableName, realNameOfTable);
    if (realNameOfTable == null) {
      throw new Exception("Table '" + oldTableName + "' does not exist.");
    }
    if (!db.exists(realNameOfTable)) {
      throw new Exception("Table '" + oldTableName + "' has a realTableName mapping '" + realNameOfTable + "' but that table does not exist.");
    }
    // the new name points at the same underlying map; the old name mapping is removed
    tableNameMap.put(newTableName, realNameOfTable);
    tableNameMap.remove(oldTableName);
  }

  @Override
  public boolean hasTable(String table) {
    // Checks only the name mapping, not whether the underlying tree map exists.
    return tableNameMap.containsKey(table);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Map<String, Object> doGetTableStats(String table) {
    String realTableName = tableNameMap.get(table);
    if (realTableName == null) {
      return null;
    }
    Map<String, Object> res = new TreeMap<>();
    NavigableMap<String, Object> m = (NavigableMap<String, Object>) db.get(realTableName);
    // The entry count is the only stat reported.
    res.put("count", m.size());
    return res;
  }

  private String getPath() {
    // For example, root "crawldb/", connector "web" and dsId "ds1" give "crawldb/web/ds1/mapdb".
    return mapdbRootPath + connectorName + File.separator + dsId + File.separator + "mapdb";
  }

}
