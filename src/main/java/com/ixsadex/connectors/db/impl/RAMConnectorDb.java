/*
 * Keeps connector tables as sorted concurrent maps inside a plain in-memory name-to-table map,
 * with nothing written to disk. Open, close and the update-batch hooks do nothing, so data lives
 * only as long as this object, and doDropDb wipes every table at once. Item operations look up the
 * named table first: reads treat a missing table as a missing item, while writes, removals,
 * renames and visits throw.
 */
package com.ixsadex.connectors.db.impl;

import com.ixsadex.connectors.db.AbstractConnectorDb;
import com.ixsadex.connectors.db.DbVisitor;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory implementation with multiple tables, for easy testing.
 */
public class RAMConnectorDb extends AbstractConnectorDb {

  private static final Logger LOG = LoggerFactory.getLogger(RAMConnectorDb.class);

  /**
   * The outer map is a plain HashMap, while each table is a ConcurrentSkipListMap; doVisit relies
   * on every table being a sorted navigable map.
   */
  Map<String,Map> tables = new HashMap<>();

  @Override
  protected void doDropDb() throws Exception {
    tables.clear();
  }

  @Override
  protected void doOpen() throws Exception {
    // noop
  }

  @Override
  protected void doClose() throws Exception {
    // noop
  }

  @Override
  protected Object doGetItem(String table, String id) throws Exception {
    Map<String,Object> m = tables.get(table);
    if (m == null) return null;
    return m.get(id);
  }

  @Override
  protected void doBeginUpdates(String batchId) throws Exception {
    // noop
  }

  @Override
  protected void doCommitUpdates(String batchId) throws Exception {
    // noop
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

    return m.remove(id);
  }

  @Override
  protected void doInitTable(String name) throws Exception {
    if (tables.containsKey(name)) {
      LOG.info("Table '"+name+"' already initialized.");
      return;
    }

    // A skip-list map keeps its keys sorted, which gives doVisit its ordered ranges.
    tables.put(name, new ConcurrentSkipListMap());
    LOG.info("Initialized table '"+name+"'");
  }

  @Override
  protected Set<String> doListTables() throws Exception {
    // The returned set is the live key view of tables.
    return tables.keySet();
  }

  @Override
  protected boolean doDropTable(String name) throws Exception {
    // Returns false when no table of that name existed.
    return tables.remove(name) != null;
  }

  @Override
  protected void doRenameTable(String oldName, String newName) throws Exception {
    if (!tables.containsKey(oldName))
      throw new Exception("Table '"+oldName+"' does not exist.");

    // The same map object moves to the new name, so its items are kept; a table already under
    // newName is replaced.
    Map m = tables.remove(oldName);
    tables.put(newName, m);
  }

  @Override
  protected void doVisit(String table, DbVisitor visitor) throws Exception {

    NavigableMap<String,Object> m = (NavigableMap) tables.get(table);
    if (m == null)
      throw new Exception("Table '"+table+"' does not exist.");

    // Both bounds are inclusive, because tailMap and headMap are called with true.
    if (visitor.getStartKey() != null)
      m = m.tailMap(visitor.getStartKey(), true);
    if (visitor.getEndKey() != null)
      m = m.headMap(visitor.getEndKey(), true);

    long cnt = 0;
    for (Map.Entry<String,Object> e : m.entrySet()) {
      visitor.visit(e.getKey(), e.getValue());

      ++cnt;
      // The limit is checked after the visit, so at least one entry is visited when the range is
      // not empty, even with a limit of 0.
      if (cnt >= visitor.getRows())
        break;
    }
  }

  @Override
  public boolean hasTable(String name) throws Exception {
    return tables.containsKey(name);
  }

  @Override
  protected Map<String,Object> doGetTableStats(String table) throws Exception {
    // Null for an unknown table; otherwise a sorted map holding just the item count.
    if (!hasTable(table)) return null;

    Map<String,Object> res = new TreeMap<String,Object>();
    res.put("count", tables.get(table).size());
    return res;
  }
}
