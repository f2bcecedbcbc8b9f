package com.ixsadex.connectors.db;

import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.fetcher.FetchItem;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.ConnectorConfig;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Storage for a connector's crawl state, kept as named tables of items keyed by string id. A table
 * must be created with initTable before items are written to it, and it is addressed by its
 * logical name from then on.
 */
public interface ConnectorDb {
  // standard table names
  public static final String ITEMS_TABLE = "items";
  public static final String PROCESSED_TABLE = "processed";
  public static final String FETCHED_TABLE = "fetched";
  public static final String DISCARDED_TABLE = "discarded";
  public static final String DELETED_TABLE = "deleted";
  public static final String ERRORS_TABLE = "errors";
  public static final String ALIAS_TABLE = "alias";
  public static final String INV_ALIAS_TABLE = "inv_alias";
  public static final String INLINKS_TABLE = "inlinks";
  /**
   * Suffix, not a full name, so it can be appended to a table name to form a scratch copy of that
   * table.
   */
  public static final String TEMP_TABLE = "_tmp";

  /**
   * Open the ConnectorDb
   */
  public void open() throws Exception;

  /**
   * Marks the ConnectorDb as closing (or no longer closing), so that new writes can be prevented.
   *
   * @param closing flag
   */
  public void setClosing(boolean closing);

  /**
   * True between a successful open() and close(); callers check this before reading or writing.
   */
  public boolean isOpen();

  /**
   * Closes the ConnectorDb
   */
  public void close() throws Exception;

  /**
   * Give the ConnectorDb a reference to the Connector it is owned by and other configs
   *
   * @param connector  Connector it is owned by
   * @param dsConfig   The DataSource config
   * @param rootPath   The path the ConnectorDb lives under, if necessary
   * @param properties Extra properties passed to the ConnectorDb
   */
  public void init(Connector connector, ConnectorConfig dsConfig, String rootPath, Map<String, Object> properties);

  /**
   * Removes the whole store, including its files, not just the contents of one table.
   */
  public void dropDb() throws Exception;

  /**
   * True while a batch begun with beginUpdates is in progress, as tracked by the implementation.
   */
  public boolean isUpdating();

  /**
   * Used for performance toggles.
   */
  public void setProcessingInlinks(boolean processingInlinks);

  /**
   * Used for performance toggles.
   */
  public void setProcessingAliases(boolean processingAliases);

  /**
   * Used for performance toggles.
   */
  public void setProcessingInvAliases(boolean processingInvAliases);

  /**
   * Get Item with id from the table
   *
   * @param table Table name
   * @param id    id of the item
   */
  public Object getItem(String table, String id) throws Exception;

  /**
   * Get stats holding information like status, number of pending items, etc. It is up to the implementation
   * to choose what to place in the stats object.
   */
  public Map<String, Object> getStats() throws Exception;

  /**
   * Get stats about the table (at the database-level)
   *
   * @param table Table name
   */
  public Map<String, Object> getTableStats(String table) throws Exception;

  /**
   * Returns the number of operations performed on the table
   * @param table Table name
   * @return int
   */
  public int getOpCount(String table);

  /**
   * Returns the current value of the named counter
   * @param name counter name
   * @return long
   */
  public long getCounter(String name);

  /**
   * Returns all of the counters in a Map
   * @return Map<String, AtomicLong>
   */
  public Map<String, AtomicLong> getCounters();

  /**
   * Determines if a new message from the item need processed based on its timestamp and existing state
   * in the database
   *
   * @param table The table to query
   * @param item The Model object
   */
  public boolean shouldProcess(String table, FetchItem item) throws Exception;

  /**
   * Inserts an event in the "processing in progress" table that the URL is being processed
   *
   * @param table The table to query
   * @param item The Model object
   * @throws Exception
   */
  public void startProcessing(String table, FetchItem item) throws Exception;

  /**
   * Removes the event from the "processing in progress" table and sets the content in the "processed" table
   *
   * @param table The table to query
   * @param item The Model object
   * @throws Exception
   */
  public void finishProcessing(String table, FetchItem item) throws Exception;


  /**
   * Signals the ConnectorDb that we are about to begin writing a series of updates. The id passed-in represents
   * a unique id which can be used by the ConnectorDb to reference the batch of updates.
   *
   * @param id
   */
  public void beginUpdates(String id) throws Exception;

  /**
   * Signals the ConnectorDb that we are done writing a series of updates. The id passed-in represents
   * a unique id which can be used by the ConnectorDb to reference the batch of updates. The ConnectorDb is free to ignore
   * this and continue on if necessary.
   *
   * @param id
   */
  public void commitUpdates(String id) throws Exception;


  /**
   * Flush the ConnectorDb to the backing datastore
   */
  public void flush() throws Exception;

  /**
   * Update an item in the ConnectorDb
   *
   * @param table Table name
   * @param id    id of item
   * @param item  Item object
   */
  public void insertItem(String table, String id, Object item) throws Exception;

  /**
   * Removes the item in the table with the specified id
   *
   * @param table Table name
   * @param id    id of item
   */
  public Object removeItem(String table, String id) throws Exception;

  /**
   * Updates items in the table, keyed by id
   *
   * @param table Table name
   * @param items Items to update
   */
  public void insertItems(String table, Map<String, Object> items) throws Exception;

  /**
   * Removes all of the items in the ConnectorDb that were not updated from the jobId that is completing
   */
  public int removeDeletedItems(ConnectorJob connectorJob, String jobId) throws Exception;

  /**
   * Initializes a new table into the ConnectorDb
   */
  public void initTable(String table) throws Exception;

  /**
   * Lists all of the tables in the ConnectorDb
   */
  public Set<String> listTables() throws Exception;

  /**
   * Does this table exist?
   *
   * @param table Table name
   */
  public boolean hasTable(String table) throws Exception;

  /**
   * Drop this table
   */
  public boolean dropTable(String table) throws Exception;

  /**
   * Rename the old table name to the new name
   *
   * @param oldTableName
   * @param newTableName
   */
  public void renameTable(String oldTableName, String newTableName) throws Exception;

  /**
   * Performs a visit action on the specific table
   *
   * @param table The table to query
   */
  public void visit(String table, DbVisitor visitor) throws Exception;
}
