/*
 * Template for a connector's item database. The public methods check the open and updating state,
 * count operations and per-table inserts and removes, then call the abstract do* hooks. Callers
 * must follow this order: init, open, beginUpdates, then shouldProcess, startProcessing and
 * finishProcessing for each item, then commitUpdates or abortUpdates, and finally close. During a
 * batch, records from the previous run sit in 'items', and each handled id is moved out of it into
 * 'processed', 'errors' or 'discarded'. On commit, 'items' becomes 'deleted' and 'processed'
 * becomes 'items', so 'deleted' holds the ids not seen in this run, which removeDeletedItems turns
 * into delete documents.
 */
package com.ixsadex.connectors.db;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.fetcher.FetchItem;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.utils.StringUtils;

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

public abstract class AbstractConnectorDb implements ConnectorDb
{

  private final static Logger LOG = LoggerFactory.getLogger(ConnectorDb.class);

  protected Connector connector;
  protected ConnectorConfig config;
  protected String connectorName;
  protected String dsId;
  protected Map<String,Object> params;

  protected boolean isOpen;
  protected String batchId;
  protected boolean isUpdating = false;
  protected boolean isClosing = false;

  /**
   * Feature flags, taken from init params or from the setters; beginUpdates uses them to decide
   * which link tables to create, and finishProcessing uses them to decide which ones to fill.
   */
  protected boolean processingInlinks = false;
  protected boolean processingAliases = false;
  protected boolean processingInvAliases = false;

  /**
   * Named counters such as "items.insert", "new" or "failed"; they are cleared on open and again
   * at each beginUpdates.
   */
  protected Map<String,AtomicLong> counters = new ConcurrentHashMap<String,AtomicLong>();
  /**
   * Call counts for each public operation, keyed by the name passed to recordOp; getStats exposes
   * them.
   */
  Map<String,AtomicInteger> ops = new HashMap<String,AtomicInteger>();

  public void init(Connector cc, ConnectorConfig config, String dsId, Map<String,Object> params)
  {
    // Reconfiguring an open database is refused; close it first.
    if (isOpen)
      throw new IllegalStateException("Database " + connectorName + "/" + this.dsId + " is open.");

    this.connector = cc;
    this.config=config;
    this.connectorName = config.getName();
    this.dsId = dsId;
    this.params = params;

    // The flags are only overwritten when params is non-null and non-empty; otherwise they keep
    // their previous values.
    if (params!=null && !params.isEmpty())
    {
      processingInlinks = StringUtils.getBoolean(params.get("inlinks"));
      processingAliases = StringUtils.getBoolean(params.get("aliases"));
      processingInvAliases = StringUtils.getBoolean(params.get("inv_aliases"));
    }

  }

  public synchronized void open() throws Exception
  {
    if (isOpen)
      return; // no-op

    // connectorName is set only by init, so a null value means init was never called.
    if (connectorName == null)
      throw new IllegalStateException("not initialized");
    doOpen();
    // isOpen is set before initTable because initTable requires the open state; the counters are
    // cleared so the stats start fresh for this session.
    isOpen = true;
    counters.clear();
    initTable("items");
  }

  public synchronized void dropDb() throws Exception
  {
    // Dropping requires the database to be closed.
    ensureOpen(false);
    doDropDb();
  }

  public synchronized void close() throws Exception
  {
    if (!isOpen)
      return; // no-op

    // A pending batch is committed before doClose; isClosing stays true while the commit and
    // doClose run.
    isClosing = true;
    if (batchId != null)
    {
      commitUpdates(batchId);
    }

    doClose();

    isClosing = false;
    isOpen = false;
  }

  // is the db in the process of closing?
  public boolean isClosing()
  {
    return isClosing;
  }

  public void setClosing(boolean closing)
  {
    this.isClosing = closing;
  }

  public boolean isOpen()
  {
    return isOpen;
  }

  public boolean isUpdating()
  {
    return isUpdating;
  }

  public boolean isProcessingInlinks()
  {
    return processingInlinks;
  }

  public void setProcessingInlinks(boolean processingInlinks)
  {
    // A flag may only change outside a batch; otherwise finishProcessing could write to a link
    // table that beginUpdates did not create. The same check guards the two setters below.
    ensureUpdating(false);
    this.processingInlinks = processingInlinks;
  }

  public boolean isProcessingAliases()
  {
    return processingAliases;
  }

  public void setProcessingAliases(boolean processingAliases)
  {
    ensureUpdating(false);
    this.processingAliases = processingAliases;
  }

  public boolean isProcessingInvAliases()
  {
    return processingInvAliases;
  }

  public void setProcessingInvAliases(boolean processingInvAliases)
  {
    ensureUpdating(false);
    this.processingInvAliases = processingInvAliases;
  }

  protected void ensureUpdating(boolean value) throws IllegalStateException
  {
    // Throws when the current state differs from the expected one, e.g. ensureUpdating(false)
    // fails inside a batch.
    if (isUpdating != value)
      throw new IllegalStateException("Database " + connectorName + "/" + dsId + " updating state is '" + isUpdating + "', batchId=" + batchId);
  }

  protected void ensureOpen(boolean value) throws IllegalStateException
  {
    if (isOpen != value)
      throw new IllegalStateException("Database " + connectorName + "/" + dsId + " open state is '" + isOpen + "'.");
  }

  public Object getItem(String table, String id) throws Exception
  {
    // Reads need only the open state and work both inside and outside a batch.
    ensureOpen(true);
    recordOp("getItem");
    return doGetItem(table, id);
  }

  public synchronized Map<String, Object> getStats() throws Exception
  {
    ensureOpen(true);
    Map<String, Object> res = new TreeMap<String, Object>();

    // The live counters and ops maps are put into the result, not snapshots.
    res.put("counters", counters);
    res.put("ops", ops);

    Map<String, Object> ts = new TreeMap<String, Object>();
    res.put("tables", ts);

    for (String table : listTables())
    {
      Map<String, Object> stats = doGetTableStats(table);

      if (stats != null)
      {
        ts.put(table, stats);
      }
      else
      {
        // A table with no stats is still listed, mapped to an empty map.
        ts.put(table, Collections.emptyMap());
      }
    }

    return res;
  }

  public synchronized Map<String, Object> getTableStats(String table) throws Exception
  {
    ensureOpen(true);
    return doGetTableStats(table);
  }

  /**
   * Double-checked creation: the unsynchronized first read is on a ConcurrentHashMap; only the
   * insert is guarded by locking the map.
   */
  public long incrementCounter(String name, long val)
  {
    AtomicLong c = counters.get(name);
    if (c == null)
    {
      synchronized (counters)
      {
        c = counters.get(name);
        if (c == null)
        {
          c = new AtomicLong();
          counters.put(name, c);
        }
      }
    }

    // Returns the new total, e.g. calls with 3 and then 2 give 5.
    return c.addAndGet(val);
  }

  /**
   * Applies the same create-once pattern as incrementCounter to the ops map.
   */
  void recordOp(String op)
  {
    AtomicInteger c = ops.get(op);
    if (c == null)
    {
      synchronized (ops)
      {
        c = ops.get(op);
        if (c == null)
        {
          c = new AtomicInteger();
          ops.put(op, c);
        }
      }
    }
    c.incrementAndGet();
  }

  public int getOpCount(String op)
  {
    AtomicInteger c = ops.get(op);

    if (c != null)
      return c.get();
    // An operation that was never recorded counts as 0.
    return 0;
  }

  public long getCounter(String name)
  {
    AtomicLong c = counters.get(name);
    if (c == null)
      return 0;
    return c.get();
  }

  public Map<String, AtomicLong> getCounters()
  {
    return counters;
  }

  public void resetCounters()
  {
    counters.clear();
  }

  /**
   * Returns true for a new id, for a changed timestamp, or for an item whose previous run failed.
   * An unchanged, error-free item is moved from 'items' to 'processed' at once, so it survives the
   * commit swap and is not treated as deleted; its doc count is added to "unmodified".
   */
  public boolean shouldProcess(String id, FetchItem currentItem) throws Exception
  {
    ensureOpen(true);
    ensureUpdating(true);

    // look up the item from the previous run
    FetchItem prevItem = (FetchItem) getItem("items", id);
    if (prevItem != null )
    {
      // compare timestamp and error status
      if (!(prevItem.getTimestamp().equals(currentItem.getTimestamp()) && prevItem.getException() == null))
      {
        return true;
      }
      else
      {
        removeItem("items", id);
        insertItem("processed", id, prevItem);

        incrementCounter("unmodified", prevItem.getDocsCount());
        return false;
      }
    }

    return true;

  }

  public void startProcessing(String id, FetchItem currentItem) throws Exception
  {
    ensureOpen(true);
    ensureUpdating(true);

    recordOp("startProcessing");

    // The hook receives the previous run's record, or null if there is none.
    FetchItem prevItem = (FetchItem) getItem("items", id);

    doStartProcessing(id, currentItem, prevItem);
  }

  public void finishProcessing(String id, FetchItem currentItem) throws Exception
  {
    ensureOpen(true);
    ensureUpdating(true);

    recordOp("finishProcessing");

    FetchItem prevItem = (FetchItem) getItem("items", id);

    // Removing the old record marks the id as seen, so it does not end up in 'deleted' after
    // commit.
    if (prevItem != null)
      removeItem("items", id);

    if (currentItem.isFetched())
    {
      insertItem("processed", id, currentItem);

      // record aliases when the fetched URI differs from the id
      if (currentItem.getFetchedUri() != null && !id.equals(currentItem.getFetchedUri()))
      {
        // 'alias' maps a fetched URI to the ids that led to it, and 'inv_alias' maps an id to its
        // fetched URIs; a record is rewritten only when a new link is added.
        if (isProcessingAliases())
        {
          // The read-modify-write of a Links record runs under the instance lock, so concurrent
          // finishProcessing calls on the same key keep each other's links.
          synchronized (this)
          {
            Links aliases = (Links) getItem("alias", currentItem.getFetchedUri());
            if (aliases == null)
            {
              aliases = new Links();
              aliases.addLink(id);
            }
            else if (aliases.contains(id))
              aliases = null;  // don't change the record
            else
              aliases.addLink(id);
            if (aliases != null)
            {
              insertItem("alias", currentItem.getFetchedUri(), aliases);
            }
          }
        }
        if (isProcessingInvAliases())
        {
          synchronized (this)
          {
            Links aliases = (Links) getItem("inv_alias", id);
            if (aliases == null)
            {
              aliases = new Links();
              aliases.addLink(currentItem.getFetchedUri());
            }
            else if (aliases.contains(currentItem.getFetchedUri()))
              aliases = null;
            else
              aliases.addLink(currentItem.getFetchedUri());
            if (aliases != null)
            {
              insertItem("inv_alias", id, aliases);
            }
          }
        }
      }

      // Records this id as an inbound link of every outlink target, e.g. page A linking to B and C
      // adds A to inlinks[B] and inlinks[C].
      if (currentItem.getOutlinks() != null && isProcessingInlinks())
      {
        synchronized (this)
        {
          Set<String> links = currentItem.getOutlinks();
          for (String lnk : links)
          {
            Links outlinks = (Links) getItem("inlinks", lnk);
            if (outlinks == null)
            {
              outlinks = new Links();
              outlinks.addLink(id);
            }
            else if (outlinks.contains(id))
              outlinks = null;
            else
              outlinks.addLink(id);
            if (outlinks != null)
              insertItem("inlinks", lnk, outlinks);
          }
        }
      }

      // An id that had a record before counts as "updated", otherwise as "new", each by the item's
      // doc count.
      if (prevItem != null)
        incrementCounter("updated", currentItem.getDocsCount());
      else
        incrementCounter("new", currentItem.getDocsCount());
    }
    else if (currentItem.isDiscarded())
    {
      // discard this document
      insertItem("discarded", id, currentItem);
      incrementCounter("deleted", currentItem.getDocsCount());
    }
    else
    {
      // An item that is neither fetched nor discarded counts as failed only when it carries an
      // exception; either way it goes into 'processed', so it is kept in 'items' after the swap
      // instead of being reported as deleted.
      if (currentItem.getException() != null)
      {
        insertItem("errors", id, currentItem);
        incrementCounter("failed", currentItem.getDocsCount());
      }
      // regardless of outcome put it in the database (for recrawls)
      insertItem("processed", id, currentItem);
    }

    doFinishProcessing(id, currentItem, prevItem);
  }

  public synchronized void beginUpdates(String batchId) throws Exception
  {
    ensureOpen(true);
    ensureUpdating(false);

    recordOp("beginUpdates");

    // All table drops and inits below run before isUpdating is set, because dropTable and
    // initTable refuse to run during a batch.
    this.batchId = batchId;
    // Link tables are rebuilt from scratch each batch and are recreated only when their flag is
    // on.
    dropTable("inlinks");
    if (isProcessingInlinks())
      initTable("inlinks");
    dropTable("alias");
    if (isProcessingAliases())
      initTable("alias");
    dropTable("inv_alias");
    if (isProcessingInvAliases())
      initTable("inv_alias");

    // The 'deleted' table from the previous commit is discarded here, so removeDeletedItems must
    // run before the next batch begins.
    dropTable("deleted");
    dropTable("processed");
    initTable("processed");
    dropTable("errors");
    initTable("errors");
    dropTable("discarded");
    initTable("discarded");

    // Recreates 'items' if it is missing, so that shouldProcess and finishProcessing have a table
    // to read.
    if (!hasTable("items"))
    {
      LOG.info("Missing table 'items', initializing...");
      initTable("items");
    }

    resetCounters();

    doBeginUpdates(batchId);
    isUpdating = true;
  }

  public synchronized void abortUpdates(String batchId) throws Exception
  {
    ensureOpen(true);

    if (!isUpdating)
    {
      LOG.warn("Database " + connectorName + "/" + dsId + " is not updating, ignored.");
      return;
    }

    // Only the batch that was started may be ended; a null or different id throws.
    if (this.batchId == null || !this.batchId.equals(batchId))
      throw new IllegalStateException("abortUpdates called with batchId=" + batchId + " but current batchId=" + this.batchId);

    recordOp("abortUpdates");

    // flush must run before isUpdating is cleared, because flush does nothing when not updating.
    // No table swap follows, so records already moved out of 'items' stay in 'processed'.
    flush();
    isUpdating = false;
    this.batchId = null;
  }

  public synchronized void commitUpdates(String batchId) throws Exception
  {
    ensureOpen(true);

    if (!isUpdating)
    {
      LOG.warn("Database " + connectorName + "/" + dsId + " is not updating, ignored.");
      return;
    }

    if (this.batchId == null || !this.batchId.equals(batchId))
      throw new IllegalStateException("commitUpdates called with batchId=" + batchId + " but current batchId=" + this.batchId);

    recordOp("commitUpdates");

    flush();
    // isUpdating is cleared before renameTable, which refuses to run during a batch.
    isUpdating = false;
    this.batchId = null;

    // replace the items table with the processed table in case of success
    long processed = getCounter("processed.insert") - getCounter("processed.remove");
    if (processed > 0)
    {
      renameTable("items", "deleted");
      renameTable("processed", "items");
    }
    // doCommitUpdates also ran inside flush above, so subclasses see it called twice per commit.
    doCommitUpdates(batchId);
  }

  public void flush() throws Exception
  {
    ensureOpen(true);
    if (!isUpdating)
    {
      LOG.warn("Database " + connectorName + "/" + dsId + " commitUpdates(" + batchId + ") called but database is not updating - ignored.");
      return;
    }

    recordOp("flush");
    // Passes the current batchId; this method is only reached while a batch is active.
    doCommitUpdates(batchId);
  }

  public void insertItem(String table, String id, Object item) throws Exception
  {
    ensureOpen(true);
    ensureUpdating(true);

    recordOp("insertItem");

    doInsertItem(table, id, item);

    // The "<table>.insert" counter is what commitUpdates reads to decide on the swap.
    incrementCounter(table + ".insert", 1);
  }

  public Object removeItem(String table, String id) throws Exception
  {
    ensureOpen(true);
    ensureUpdating(true);

    recordOp("removeItem");

    Object res = doRemoveItem(table, id);

    incrementCounter(table + ".remove", 1);

    return res;
  }

  public void insertItems(String map, Map<String, Object> items) throws Exception
  {
    // Each entry goes through insertItem, so the state checks and counters apply to every entry.
    for (Map.Entry<String, Object> e : items.entrySet())
      insertItem(map, e.getKey(), e.getValue());
  }

  /**
   * Must run outside a batch, after a commit has produced 'deleted'. Each record yields a delete
   * by id; when the item had more than one doc, a prefix delete-by-query runs first, e.g. key
   * "a.pdf" with 3 docs queries {!prefix f=field}a.pdf# and then deletes "a.pdf". Failed deletes
   * are logged and skipped.
   */
  public int removeDeletedItems(final ConnectorJob job, final String field) throws Exception
  {

    // The total sums the doc counts of visited records, not the number of successful deletes.
    final AtomicInteger numRemovedItems = new AtomicInteger(0);

    ensureOpen(true);
    ensureUpdating(false);

    if (!hasTable("deleted"))
    {
      LOG.info("No DELETED_TABLE - skipping removing deleted items.");
      return 0;
    }
    DbVisitor visitor = new DbVisitor()
    {
      public void visit(String key, Object value)
      {
        PipelineDocument del = null;
        FetchItem item = (FetchItem) value;

        numRemovedItems.addAndGet(item.getDocsCount());
        // remove child docs first
        if (item.getDocsCount() > 1)
        {
          del = PipelineDocument.newDeleteByQuery("{!prefix f=" + field + "}" + key + "#", false);
          try
          {
            job.process(del);
          }
          catch (Exception e)
          {
            LOG.warn("Unable to process delete" + " del=" + del, e);
          }
        }
        del = PipelineDocument.newDelete(key, false);
        try
        {
          job.process(del);
        }
        catch (Exception e)
        {
          LOG.warn("Unable to process delete" + " del=" + del, e);
        }
      }
    };
    visit("deleted", visitor);

    return numRemovedItems.get();
  }

  public void initTable(String name) throws Exception
  {
    ensureOpen(true);
    // Table creation is only allowed outside a batch.
    ensureUpdating(false);

    recordOp("initTable");

    doInitTable(name);
  }

  public Set<String> listTables() throws Exception
  {
    ensureOpen(true);

    recordOp("listTables");
    return doListTables();
  }

  public boolean hasTable(String name) throws Exception
  {
    // Each call also counts as a listTables operation in the stats.
    Set<String> names = listTables();
    return names.contains(name);
  }

  public boolean dropTable(String name) throws Exception
  {
    ensureOpen(true);
    ensureUpdating(false);

    recordOp("dropTable");
    return doDropTable(name);
  }

  public void renameTable(String oldName, String newName) throws Exception
  {
    ensureOpen(true);
    ensureUpdating(false);

    recordOp("renameTable");
    doRenameTable(oldName, newName);
  }

  public void visit(String table, DbVisitor visitor) throws Exception
  {
    ensureOpen(true);
    // Unlike reads through getItem, visiting a table is not counted in the ops map.
    doVisit(table, visitor);
  }

  protected abstract void doDropDb() throws Exception;

  protected abstract void doOpen() throws Exception;

  protected abstract void doClose() throws Exception;

  protected abstract Object doGetItem(String table, String id) throws Exception;

  protected abstract void doBeginUpdates(String batchId) throws Exception;

  protected abstract void doCommitUpdates(String batchId) throws Exception;

  protected abstract void doInsertItem(String table, String id, Object item) throws Exception;

  protected abstract Object doRemoveItem(String table, String id) throws Exception;

  protected abstract void doInitTable(String name) throws Exception;

  protected abstract Set<String> doListTables() throws Exception;
  protected abstract Map<String, Object> doGetTableStats(String table) throws Exception;

  protected abstract boolean doDropTable(String name) throws Exception;

  protected abstract void doRenameTable(String oldName, String newName) throws Exception;

  protected abstract void doVisit(String table, DbVisitor visitor) throws Exception;

  /**
   * The default hooks do nothing; subclasses override them to act per item with both the current
   * and the previous record.
   */
  protected void doStartProcessing(String id, FetchItem currentItem, FetchItem prevItem) throws Exception
  {
  }

  protected void doFinishProcessing(String id, FetchItem currentItem, FetchItem prevItem) throws Exception
  {
  }

}
