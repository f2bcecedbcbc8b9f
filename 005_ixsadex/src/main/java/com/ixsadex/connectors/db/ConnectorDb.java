package com.ixsadex.connectors.db;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.ConnectorConfig;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.FetchItem;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector databases act as a data store for fetched and processed items.
 */
public abstract class ConnectorDb {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectorDb.class);

  /**
   * This table contains the map of <code>[id=itemId, value={@link com.ixsadex.connectors.FetchItem}]</code> for
   * items recorded in the last committed batch. To find out if a document needs processing
   * this table is checked for a previous item.
   */
  public static final String ITEMS_TABLE = "items";
  /**
   * This table contains the map of <code>[id=itemId, value={@link com.ixsadex.connectors.FetchItem}]</code> for all
   * items recorded in the current batch. When the batch is committed and at least one item was processed,
   * this table is renamed to {@code items}. This table is reset at the beginning of each batch run.
   */
  public static final String PROCESSED_TABLE = "processed";
  /**
   * This table contains the map of <code>[id=itemId, value={@link com.ixsadex.connectors.FetchItem}]</code>
   * for items that were just fetched from a remote location.
   */
  public static final String FETCHED_TABLE = "fetched";
  /**
   * This table contains the map of <code>[id=itemId, value={@link com.ixsadex.connectors.FetchItem}]</code>
   * for items that were declared to be discarded.
   * <p><b>NOTE:</b> A connector should use {@link #removeItem(String, String)} and {@link #insertItem(String, String, Object)}
   * methods to manage this table (don't use {@link #doRemoveItem(String, String)} and {@link #doInsertItem(String, String, Object)}).
   * </p>
   */
  public static final String DISCARDED_TABLE = "discarded";
  /**
   * This table contains the map of <code>[id=itemId, value={@link com.ixsadex.connectors.FetchItem}]</code>
   * for items that are missing in the current batch but were present in the {@code items}
   * table. These items need to be purged from the index. In method {@link #commitUpdates(String)} the
   * {@code items} table is renamed to this table.
   * <p><b>NOTE:</b> A connector should use {@link #removeItem(String, String)} and {@link #insertItem(String, String, Object)}
   * methods to manage this table (don't use {@link #doRemoveItem(String, String)} and {@link #doInsertItem(String, String, Object)}).
   * </p>
   */
  public static final String DELETED_TABLE = "deleted";
  /**
   * This table contains the map of <code>[id=itemId, value={@link com.ixsadex.connectors.FetchItem}]</code>
   * for items that had exceptions during fetching or processing through the pipeline.
   * <p><b>NOTE:</b> A connector should use {@link #removeItem(String, String)} and {@link #insertItem(String, String, Object)}
   * methods to manage this table (don't use {@link #doRemoveItem(String, String)} and {@link #doInsertItem(String, String, Object)}).
   * </p>
   */
  public static final String ERRORS_TABLE = "errors";
  public static final String ALIAS_TABLE = "alias";
  public static final String INV_ALIAS_TABLE = "inv_alias";
  public static final String INLINKS_TABLE = "inlinks";
  public static final String TEMP_TABLE = "_tmp";

  protected Connector connector;
  protected ConnectorConfig config;
  protected String connectorName;
  protected String dsId;
  protected Map<String,Object> params;
  protected boolean isOpen;
  protected String batchId;
  protected boolean isUpdating = false;
  protected boolean isClosing = false;
  protected boolean processingInlinks = false;
  protected boolean processingAliases = false;
  protected boolean processingInvAliases = false;
  protected Map<String,AtomicLong> counters = new ConcurrentHashMap<>();
  Map<String,AtomicInteger> ops = new HashMap<>();

  /**
   * Perform initialization in preparation for opening the database.
   * @param cc the connector
   * @param config connector configuration, provides the connector name
   * @param dsId unique id of the data source
   * @param params initialization parameters that may include booleans
   *               "inlinks", "aliases" and "inv_aliases".
   */
  public void init(Connector cc, ConnectorConfig config, String dsId, Map<String, Object> params) {
    // Reinitializing an open database would change its identity under live state.
    if (isOpen) {
      throw new IllegalStateException("Database " + connectorName + "/" + this.dsId + " is open.");
    }
    this.connector = cc;
    this.config = config;
    this.connectorName = config.getName();
    this.dsId = dsId;
    this.params = params;
    // Flags keep their previous values when params are null or empty.
    if (params != null && !params.isEmpty()) {
      processingInlinks = StringUtils.getBoolean(params.get("inlinks"));
      processingAliases = StringUtils.getBoolean(params.get("aliases"));
      processingInvAliases = StringUtils.getBoolean(params.get("inv_aliases"));
    }
  }

  /**
   * Open the database. After successful opening, the default items table is initialized,
   * and the {@link #isOpen} state is set to true. Database implementations should override
   * the protected method {@link #doOpen()}.
   */
  public synchronized void open() throws Exception {
    if (isOpen) {
      return;
    }
    // connectorName is set only by init, so it serves as the initialized marker.
    if (connectorName == null) {
      throw new IllegalStateException("not initialized");
    }
    // isOpen is set only after doOpen succeeds; a failing doOpen leaves the database closed.
    doOpen();
    isOpen = true;
    // initTable requires isOpen, so it must follow the flag being set.
    counters.clear();
    initTable(ITEMS_TABLE);
  }

  /**
   * Start from scratch. Drop the database. The database must not be open.
   * @throws Exception on any errors connecting to the database.
   */
  public synchronized void dropDb() throws Exception {
    // Dropping requires a closed database.
    ensureOpen(false);
    doDropDb();
  }

  /**
   * Close the database. Database implementations should override the protected
   * method {@link #doClose()}. If updates have not been committed yet - they
   * will be committed now. Also resets the closing and opening state.
   */
  public synchronized void close() throws Exception {
    if (!isOpen) {
      return;
    }
    // isClosing lets code observe shutdown while the final commit runs.
    isClosing = true;
    // An unfinished batch is committed, not aborted, on close.
    if (batchId != null) {
      commitUpdates(batchId);
    }
    doClose();
    isClosing = false;
    isOpen = false;
  }

  /**
   * Returns true if the database is in the process of closing.
   */
  public boolean isClosing() {
    return isClosing;
  }

  /**
   * Set the closing state.
   * @param closing flag
   */
  public void setClosing(boolean closing) {
    isClosing = closing;
  }

  /**
   * Returns true if the database is open.
   */
  public boolean isOpen() {
    return isOpen;
  }

  /**
   * Returns true if the database is in updating state.
   */
  public boolean isUpdating() {
    return isUpdating;
  }

  /**
   * Whether inlinks are being processed.
   * @return true if inlinks will be processed
   */
  public boolean isProcessingInlinks() {
    return processingInlinks;
  }

  /**
   * Set whether inlinks will be processed.
   * @param processingInlinks flag
   */
  public void setProcessingInlinks(boolean processingInlinks) {
    // Processing flags can change only between batches, since beginUpdates decides which tables
    // exist.
    ensureUpdating(false);
    this.processingInlinks = processingInlinks;
  }

  /**
   * Whether aliases are being processed.
   * @return true if aliases will be processed
   */
  public boolean isProcessingAliases() {
    return processingAliases;
  }

  /**
   * Set whether aliases will be processed.
   * @param processingAliases flag
   */
  public void setProcessingAliases(boolean processingAliases) {
    ensureUpdating(false);
    this.processingAliases = processingAliases;
  }

  /**
   * Whether inverted aliases are being processed.
   * @return true if inverted aliases will be processed
   */
  public boolean isProcessingInvAliases() {
    return processingInvAliases;
  }

  /**
   * Set whether inverted aliases will be processed.
   * @param processingInvAliases flag
   */
  public void setProcessingInvAliases(boolean processingInvAliases) {
    ensureUpdating(false);
    this.processingInvAliases = processingInvAliases;
  }

  /**
   * Check the <code>isUpdating</code> state and raise an exception if the current state is different than
   * expected.
   * @param expected the expected state
   * @throws IllegalStateException if the expected state does not match the current value
   */
  protected void ensureUpdating(boolean expected) throws IllegalStateException {
    if (isUpdating != expected) {
      throw new IllegalStateException("Database " + connectorName + "/" + dsId + " updating state is '" + isUpdating
              + "', batchId=" + batchId);
    }
  }

  /**
   * Check the <code>isOpen</code> state and raise an exception if the current state is different than
   * expected.
   * @param expected the expected state
   * @throws IllegalStateException if the expected state does not match the current value
   */
  protected void ensureOpen(boolean expected) throws IllegalStateException {
    if (isOpen != expected) {
      throw new IllegalStateException("Database " + connectorName + "/" + dsId + " open state is '" + isOpen + "'.");
    }
  }

  /**
   * Retrieve an item from the database.
   * @param table logical name of the database table, cf. {@link #ITEMS_TABLE}, etc.
   * @param id id of the item (not necesarily equal to the id of the document)
   */
  public Object getItem(String table, String id) throws Exception {
    ensureOpen(true);
    recordOp("getItem");
    return doGetItem(table, id);
  }

  /**
   * Retrieve connector statistics. Returned map contains
   * "counters" (Map&lt;String,Long&gt;), "ops" (Map&lt;String,Integer&gt;), and "tables" (Map&lt;String,Any&gt;).
   */
  public synchronized Map<String,Object> getStats() throws Exception {
    ensureOpen(true);
    Map<String,Object> res = new TreeMap<>();
    // The live counter and op maps are returned, not copies.
    res.put("counters", counters);
    res.put("ops", ops);
    // list tables
    Map<String,Object> ts = new TreeMap<>();
    res.put("tables", ts);
    for (String table : listTables()) {
      Map<String,Object> stats = doGetTableStats(table);
      if (stats != null) {
        ts.put(table, stats);
      } else {
        // Tables without stats still appear, with an empty map.
        ts.put(table, Collections.emptyMap());
      }
    }
    return res;
  }

  /**
   * Retrieve statistics for a specific table.
   * @param table name of the table
   * @return stats map as returned by {@link #doGetTableStats(String)}
   */
  public synchronized Map<String,Object> getTableStats(String table) throws Exception {
    ensureOpen(true);
    return doGetTableStats(table);
  }

  /**
   * Increment the value of a named counter.
   * @param name name of the counter
   * @param val value to add to the counter value
   * @return new counter value
   */
  public long incrementCounter(String name, long val) {
    // Double-checked lookup: the common path avoids locking, and creation is locked on counters so
    // two threads do not both add a counter. The reads outside the lock are on a ConcurrentHashMap.
    AtomicLong c = counters.get(name);
    if (c == null) {
      synchronized (counters) {
        c = counters.get(name);
        if (c == null) {
          c = new AtomicLong();
          counters.put(name, c);
        }
      }
    }
    return c.addAndGet(val);
  }

  /**
   * Counts calls per operation name for getStats.
   */
  void recordOp(String op) {
    AtomicInteger c = ops.get(op);
    if (c == null) {
      synchronized (ops) {
        c = ops.get(op);
        if (c == null) {
          c = new AtomicInteger();
          ops.put(op, c);
        }
      }
    }
    c.incrementAndGet();
  }

  /**
   * Unknown operations report 0.
   */
  int getOpCount(String op) {
    AtomicInteger c = ops.get(op);
    if (c != null) {
      return c.get();
    } else {
      return 0;
    }
  }

  /**
   * Unknown counters report 0, which commitUpdates relies on for an empty batch.
   */
  public long getCounter(String name) {
    AtomicLong c = counters.get(name);
    if (c == null) {
      return 0;
    } else {
      return c.get();
    }
  }

  public Map<String,AtomicLong> getCounters() {
    return counters;
  }

  public void resetCounters() {
    // Clears the shared map that getStats and getCounters hand out.
    counters.clear();
  }

  /**
   * Check if this document should be processed by checking the timestamp of the currently fetched item
   * against "previous" item from {@code items} table. An unmodified item is moved from {@code items}
   * to {@code processed} table.
   * @param id id of the current item
   * @param currentItem current item
   * @return true if processing should be performed
   * @throws Exception on any low-level errors.
   */
  public boolean shouldProcess(String id, FetchItem currentItem) throws Exception {
    ensureOpen(true);
    ensureUpdating(true);
    // Timestamps are compared with equals, so getTimestamp() of the stored item must not be null
    // for an existing entry. Any difference, older or newer, counts as modified.
    FetchItem prevItem = (FetchItem)getItem(ITEMS_TABLE, id);
    if (prevItem != null) {
      if (!prevItem.getTimestamp().equals(currentItem.getTimestamp())) {
        return true;
      } else {
        // unmodified. Remove from ITEMS and record to PROCESSED
        removeItem(ITEMS_TABLE, id);
        insertItem(PROCESSED_TABLE, id, prevItem);
        // Counts documents, not items: an item holding 5 docs adds 5.
        incrementCounter("unmodified", prevItem.getDocsCount());
        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * Prepare to start processing the specified item. This method should be called before every item is processed.
   * @param id item id
   * @param currentItem current item
   */
  public void startProcessing(String id, FetchItem currentItem) throws Exception {
    // Only valid inside a batch.
    ensureOpen(true);
    ensureUpdating(true);
    recordOp("startProcessing");
    // The previous item is looked up but not removed; finishProcessing does that.
    FetchItem prevItem = (FetchItem)getItem(ITEMS_TABLE, id);
    doStartProcessing(id, currentItem, prevItem);
  }

  /**
   * Record processing result for this item. Any previous item is removed from {@code items} table.
   * If the item was fetched, it is added to {@code processed} table:
   * <ul>
   *   <li>if the item was already present in {@code items} table, it is noted as an update,</li>
   *   <li>otherwise it is noted as a new item.</li>
   * </ul>
   * If the item was discarded, it is added to {@code discarded} table.
   * Otherwise it is added to {@code processed} table, and also to {@code errors} table if an exception
   * was recorded for it.
   *
   * <p>This method also takes care to process {@code inlinks} and {@code aliases} mappings</p>
   * @param id item id. Note: this is not necessarily the same as the fetched URI in the item.
   * @param currentItem current item
   */
  public void finishProcessing(String id, FetchItem currentItem) throws Exception {
    ensureOpen(true);
    ensureUpdating(true);
    recordOp("finishProcessing");
    FetchItem prevItem = (FetchItem)getItem(ITEMS_TABLE, id);
    // Removing the previous entry marks the id as seen in this batch, whatever the outcome below.
    if (prevItem != null) {
      removeItem(ITEMS_TABLE, id);
    }
    if (currentItem.isFetched()) {
      insertItem(PROCESSED_TABLE, id, currentItem);
      // Alias tables are touched only when the item was reached under a URI different from its id.
      if (currentItem.getFetchedUri() != null && !id.equals(currentItem.getFetchedUri())) {
        if (isProcessingAliases()) {
          // Synchronized on this so the read, merge and write of a Links value is not interleaved
          // by another thread updating the same key, which could drop a link.
          synchronized (this) {
            Links aliases = (Links)getItem(ALIAS_TABLE, currentItem.getFetchedUri());
            if (aliases == null) {
              aliases = new Links();
              aliases.addLink(id);
            } else {
              // Already present: set to null so no redundant insert is made and the insert counter
              // is not bumped.
              if (aliases.contains(id)) {
                aliases = null;
              } else {
                aliases.addLink(id);
              }
            }
            if (aliases != null) {
              insertItem(ALIAS_TABLE, currentItem.getFetchedUri(), aliases);
            }
          }
        }
        if (isProcessingInvAliases()) {
          synchronized (this) {
            Links aliases = (Links)getItem(INV_ALIAS_TABLE, id);
            if (aliases == null) {
              aliases = new Links();
              aliases.addLink(currentItem.getFetchedUri());
            } else {
              if (aliases.contains(currentItem.getFetchedUri())) {
                aliases = null;
              } else {
                aliases.addLink(currentItem.getFetchedUri());
              }
            }
            if (aliases != null) {
              insertItem(INV_ALIAS_TABLE, id, aliases);
            }
          }
        }
      }
      // Inlinks are keyed by the target link and list the ids of items pointing to it.
      if (currentItem.getOutlinks() != null && isProcessingInlinks()) {
        synchronized (this) {
          // for each outlink, insert id = (outlink, currentURI)
          Set<String> links = currentItem.getOutlinks();
          for (String lnk : links) {
            Links outlinks = (Links) getItem(INLINKS_TABLE, lnk);
            if (outlinks == null) {
              outlinks = new Links();
              outlinks.addLink(id);
            } else {
              if (outlinks.contains(id)) {
                outlinks = null;
              } else {
                outlinks.addLink(id);
              }
            }
            if (outlinks != null) {
              insertItem(INLINKS_TABLE, lnk, outlinks);
            }
          }
        }
      }
      // prevItem was read before the removal above, so it tells update from new.
      if (prevItem != null) {
        // an update
        incrementCounter("updated", currentItem.getDocsCount());
      } else {
        // new item
        incrementCounter("new", currentItem.getDocsCount());
      }
    } else {
      // !currentItem.isFetched() - it was either removed or discarded
      if (currentItem.isDiscarded()) {
        insertItem(DISCARDED_TABLE, id, currentItem);
        // Discards are counted under "deleted".
        incrementCounter("deleted", currentItem.getDocsCount());
      } else {
        // Failed items are still put into processed so they survive the swap into items and are
        // not purged as deleted.
        if (currentItem.getException() != null) {
          insertItem(ERRORS_TABLE, id, currentItem);
          incrementCounter("failed", currentItem.getDocsCount());
        }
        insertItem(PROCESSED_TABLE, id, currentItem);
      }
    }
    // Subclasses get the previous item as it was before it was removed above.
    doFinishProcessing(id, currentItem, prevItem);
  }

  /**
   * Start record updates. Calling this method sets the {@link #isUpdating} state and performs
   * possible initialization of the internal DB resources. Database implementations should override
   * the protected method {@link #doBeginUpdates(String)}.
   * @param batchId id of the batch
   * @throws Exception on any internal error.
   */
  public synchronized void beginUpdates(String batchId) throws Exception {
    ensureOpen(true);
    ensureUpdating(false);
    recordOp("beginUpdates");
    this.batchId = batchId;
    // Auxiliary tables are dropped every batch and recreated only when their feature is on, so
    // disabling a feature leaves no stale table behind. These calls require ensureUpdating(false),
    // so isUpdating is set only at the end.
    dropTable(INLINKS_TABLE);
    if (isProcessingInlinks()) {
      initTable(INLINKS_TABLE);
    }
    dropTable(ALIAS_TABLE);
    if (isProcessingAliases()) {
      initTable(ALIAS_TABLE);
    }
    dropTable(INV_ALIAS_TABLE);
    if (isProcessingInvAliases()) {
      initTable(INV_ALIAS_TABLE);
    }
    // deleted is only dropped; commitUpdates recreates it by renaming items.
    dropTable(DELETED_TABLE);
    dropTable(PROCESSED_TABLE);
    initTable(PROCESSED_TABLE);
    dropTable(ERRORS_TABLE);
    initTable(ERRORS_TABLE);
    dropTable(DISCARDED_TABLE);
    initTable(DISCARDED_TABLE);
    // items survives between batches; it is only created if missing.
    if (!hasTable(ITEMS_TABLE)) {
      LOG.info("Missing table '" + ITEMS_TABLE + "', initializing...");
      initTable(ITEMS_TABLE);
    }
    // Must precede the batch: commitUpdates relies on counters holding only this batch's processed
    // inserts and removes.
    resetCounters();
    doBeginUpdates(batchId);
    isUpdating = true;
  }

  /**
   * Abort updates. Pending updates are flushed and the updating state is left, but unlike
   * {@link #commitUpdates(String)} the contents of {@link #PROCESSED_TABLE} are not swapped with
   * that of {@link #ITEMS_TABLE}.
   * @param batchId id of the batch
   */
  public synchronized void abortUpdates(String batchId) throws Exception {
    ensureOpen(true);
    if (!isUpdating) {
      LOG.warn("Database " + connectorName + "/" + dsId + " is not updating, ignored.");
      return;
    }
    // Same batch-id check as commitUpdates; a null current batchId is rejected.
    if (this.batchId == null || !this.batchId.equals(batchId)) {
      throw new IllegalStateException("abortUpdates called with batchId=" + batchId + " but current batchId=" +
          this.batchId);
    }
    recordOp("abortUpdates");
    // Buffered writes are flushed but tables are not swapped, so items still holds the previous
    // batch minus entries already removed in this batch.
    flush();
    isUpdating = false;
    this.batchId = null;
  }

  /**
   * Commit pending updates. This method performs the following actions:
   * <ul>
   *   <li>flush pending updates and leave the updating state</li>
   *   <li>if more than 0 items were inserted into {@link #PROCESSED_TABLE}, rename {@link #ITEMS_TABLE}
   *   to {@link #DELETED_TABLE} and {@link #PROCESSED_TABLE} to {@link #ITEMS_TABLE}, otherwise no-op</li>
   * </ul>
   * The batchId of this method must correspond to the {@link #batchId} value of the current processing.
   * Database implementations should override the protected method {@link #doCommitUpdates(String)}.
   * @param batchId id of the batch
   */
  public synchronized void commitUpdates(String batchId) throws Exception {
    ensureOpen(true);
    // Being called when not updating is only logged, so close() and repeated commits stay
    // harmless.
    if (!isUpdating) {
      LOG.warn("Database " + connectorName + "/" + dsId + " is not updating, ignored.");
      return;
    }
    // A null current batchId also fails here, so a commit for a batch other than the running one
    // is rejected rather than swapping its tables.
    if (this.batchId == null || !this.batchId.equals(batchId)) {
      throw new IllegalStateException("commitUpdates called with batchId=" + batchId + " but current batchId=" +
        this.batchId);
    }
    recordOp("commitUpdates");
    // Flush runs while still updating; flush only calls doCommitUpdates when isUpdating is true.
    flush();
    // The updating state is left before the renames because renameTable requires
    // ensureUpdating(false).
    isUpdating = false;
    this.batchId = null;
    // Net inserts into processed during this batch; beginUpdates reset the counters, so this
    // counts only this batch. Example: 10 inserts and 3 removes give 7, so the tables are swapped.
    // A batch that touched nothing leaves items in place, so nothing is later treated as deleted.
    long processed = getCounter("processed.insert") - getCounter("processed.remove");
    // Don't replace if we processed no items.
    if (processed > 0) {
      // first rename to "deleted"
      renameTable(ITEMS_TABLE, DELETED_TABLE);
      // then rename "processed" to "items"
      renameTable(PROCESSED_TABLE, ITEMS_TABLE);
    }
  }

  /**
   * Flush internal buffers to stable storage. Database implementations should override the
   * protected method {@link #doCommitUpdates(String)}.
   * @throws Exception on any internal errors.
   */
  public void flush() throws Exception {
    // Flush outside a batch is logged and skipped.
    ensureOpen(true);
    if (!isUpdating) {
      LOG.warn("Database " + connectorName + "/" + dsId + " commitUpdates(" + batchId + ") called but database is not updating - ignored.");
    } else {
      recordOp("flush");
      doCommitUpdates(batchId);
    }
  }

  /**
   * Insert an item to a table under a key.
   * @param table name of the table. Use table names listed in this class, cf. {@link #ITEMS_TABLE}, etc
   * @param id item id
   * @param item object to insert
   */
  public void insertItem(String table, String id, Object item) throws Exception {
    ensureOpen(true);
    ensureUpdating(true);
    recordOp("insertItem");
    doInsertItem(table, id, item);
    // Per-table counters are named "<table>.insert", e.g. "processed.insert", which commitUpdates
    // reads.
    incrementCounter(table + ".insert", 1);
  }

  /**
   * Remove an item from a table under a key.
   * @param table name of the table. Use table names listed in this class, cf. {@link #ITEMS_TABLE}, etc
   * @param id item id
   * @return removed item, or null if id was not present
   */
  public Object removeItem(String table, String id) throws Exception {
    ensureOpen(true);
    ensureUpdating(true);
    recordOp("removeItem");
    Object res = doRemoveItem(table, id);
    // Counted even when nothing was removed, so the processed net count can undercount.
    incrementCounter(table + ".remove", 1);
    return res;
  }

  /**
   * Each entry goes through insertItem, so each is counted and must happen inside a batch.
   */
  public void insertItems(String map, Map<String, Object> items) throws Exception {
    for (Map.Entry<String, Object> e : items.entrySet()) {
      insertItem(map, e.getKey(), e.getValue());
    }
  }

  /**
   * Runs after a batch ends (not updating) and walks the deleted table left by the commit rename.
   * Returns documents removed, counted from getDocsCount of each item.
   */
  public int removeDeletedItems(final PipelineProcessor pipeline, final Context ctx, final String field) throws Exception {
    final AtomicInteger numRemovedItems = new AtomicInteger(0);

    ensureOpen(true);
    // Must run outside a batch.
    ensureUpdating(false);
    if (!hasTable(DELETED_TABLE)) {
      LOG.info("No DELETED_TABLE - skipping removing deleted items.");
      return 0;
    }
    DbVisitor visitor = new DbVisitor() {
      @Override
      public void visit(String key, Object value) {

        PipelineDocument del = null;
        FetchItem item = (FetchItem) value;

        // keeps track of how many items get removed from the index
        numRemovedItems.addAndGet(item.getDocsCount());

        // remove by prefix query on the field if more than one doc
        // was associated with this deleted item
        if (item.getDocsCount() > 1) {
          del = PipelineDocument.newDeleteByQuery("{!prefix f="+field+"}"+key+"#", false);
          // Failures are logged and skipped so one bad delete does not stop the walk.
          try {
            pipeline.process(del, ctx);
          } catch (Exception exc) {
            LOG.warn("Unable to process delete del="+del, exc);
          }
        }

        // delete the key itself
        del = PipelineDocument.newDelete(key, false);
        try {
          pipeline.process(del, ctx);
        } catch (Exception exc) {
          LOG.warn("Unable to process delete del=" + del, exc);
        }
      }
    };
    visit(DELETED_TABLE, visitor);

    // The count includes documents whose delete failed.
    return numRemovedItems.get();
  }

  /**
   * Initialize a table of the given type. Note: the default {@link #ITEMS_TABLE} is initialized
   * automatically in {@link #open()}.
   * @param name name of the table, cf. {@link #ITEMS_TABLE}, etc.
   */
  public void initTable(String name) throws Exception {
    ensureOpen(true);
    // Tables are created or dropped only between batches.
    ensureUpdating(false);
    recordOp("initTable");
    doInitTable(name);
  }

  /**
   * Return current list of tables managed by this instance.
   * @return set of table names
   */
  public Set<String> listTables() throws Exception {
    ensureOpen(true);
    recordOp("listTables");
    return doListTables();
  }

  /**
   * Check if this instance has a table with the given name.
   * @param name name of the table
   * @return true if there is such table, false otherwise.
   */
  public boolean hasTable(String name) throws Exception {
    // Lists all tables on each call.
    Set<String> names = listTables();
    return names.contains(name);
  }

  /**
   * Drop a table of the given type.
   * @param name name of the table. Use table names listed in this class, cf. {@link #ITEMS_TABLE}, etc
   * @return result of {@link #doDropTable(String)}
   */
  public boolean dropTable(String name) throws Exception {
    ensureOpen(true);
    ensureUpdating(false);
    recordOp("dropTable");
    return doDropTable(name);
  }

  /**
   * Rename a table.
   * @param oldName old name of the table. Use table names listed in this class, cf. {@link #ITEMS_TABLE}, etc.
   * @param newName new name of the table. Same as above.
   */
  public void renameTable(String oldName, String newName) throws Exception {
    ensureOpen(true);
    ensureUpdating(false);
    recordOp("renameTable");
    doRenameTable(oldName, newName);
  }

  /**
   * This method provides iteration over the contents of a table.
   * @param table name of table, cf. {@link #ITEMS_TABLE}, etc
   * @param visitor visitor implementation
   */
  public void visit(String table, DbVisitor visitor) throws Exception {
    ensureOpen(true);
    doVisit(table, visitor);
  }

// --------------- blocks of methods that need to be implemented by Database instances ---------

  /**
   * Perform close actions. See {@link #close()}. The {@link #isOpen} state will be reset once
   * this method returns.
   */
  protected abstract void doClose() throws Exception;

  /**
   * Perform drop actions. See {@link #dropDb()}. The {@link #isOpen} state must be false.
   */
  protected abstract void doDropDb() throws Exception;

  /**
   * Perform open actions. See {@link #open()}. The {@link #isOpen} state will be set once
   * this method returns.
   */
  protected abstract void doOpen() throws Exception;

  /**
   * Retrieve an item.
   * @param table name of the table to fetch the item from, cf. {@link #ITEMS_TABLE}, etc.
   * @param id item id
   * @return item or null is not found.
   */
  protected abstract Object doGetItem(String table, String id) throws Exception;

  /**
   * Perform "beginning of batch" actions starting a new update. Note: auxiliary tables
   * are re-initialized prior to calling this method. The {@link #isUpdating} state will
   * be set once this method returns.
   * @param batchId id of the batch
   */
  protected abstract void doBeginUpdates(String batchId) throws Exception;

  /**
   * Commit pending updates. Called from {@link #flush()}, which is used both when committing
   * and when aborting updates. The {@link #isUpdating} state is true when this method is called.
   * @param batchId id of the batch
   */
  protected abstract void doCommitUpdates(String batchId) throws Exception;

  /**
   * Insert an item. If there was already an object under id then it should be replaced.
   * @param table name of the table. Use table names listed in this class, cf. {@link #ITEMS_TABLE}, etc
   * @param id item id
   * @param item object to insert
   */
  protected abstract void doInsertItem(String table, String id, Object item) throws Exception;

  /**
   * Remove an object by id.
   * @param table name of the table
   * @param id id of the object to remove
   * @return object removed, or null if not found.
   */
  protected abstract Object doRemoveItem(String table, String id) throws Exception;

  /**
   * Initialize a table of the given type.
   * @param name name of the table. Use table names listed in this class, cf. {@link #ITEMS_TABLE}, etc
   */
  protected abstract void doInitTable(String name) throws Exception;

  /**
   * Give a list of existing tables.
   * @return set of table names
   */
  protected abstract Set<String> doListTables() throws Exception;

  /**
   * Returns stats for a particular table, e.g. number of keys.
   * @param table name of the table
   * @return map of stats, or null if none are available
   */
  protected abstract Map<String,Object> doGetTableStats(String table) throws Exception;

  /**
   * Drop a table.
   * @param name name of the table
   * @return true if it existed and was dropped.
   */
  protected abstract boolean doDropTable(String name) throws Exception;


  /**
   * Rename a table.
   * @param oldName old name of the table. Use table names listed in this class, cf. {@link #ITEMS_TABLE}, etc.
   * @param newName new name of the table. Same as above.
   */
  protected abstract void doRenameTable(String oldName, String newName) throws Exception;

  /**
   * This method provides iteration over the contents of a table.
   * @param table name of table, cf. {@link #ITEMS_TABLE}, etc
   * @param visitor visitor implementation
   */
  protected abstract void doVisit(String table, DbVisitor visitor) throws Exception;

  // template methods

  /**
   * Called at the end of {@link #startProcessing(String, FetchItem)}. Implementations
   * may override it to perform their internal recording of state.
   * @param id item id. Note: this is not necessarily the same as the fetched URI in the item.
   * @param currentItem current item
   * @param prevItem previous item or null if not present.
   * @throws Exception on any internal error.
   */
  protected void doStartProcessing(String id, FetchItem currentItem, FetchItem prevItem) throws Exception {

  }

  /**
   * Called at the end of {@link #finishProcessing(String, FetchItem)}. Implementations
   * may override it to perform their internal recording of state.
   * @param id item id. Note: this is not necessarily the same as the fetched URI in the item.
   * @param currentItem current item
   * @param prevItem previous item or null if not present.
   * @throws Exception on any internal error.
   */
  protected void doFinishProcessing(String id, FetchItem currentItem, FetchItem prevItem) throws Exception {

  }
}
