/*
 * Abstract store of data sources. The public add, update and get methods only forward to the
 * abstract doAdd, doUpdate and doGet hooks, so subclasses supply the storage while callers use the
 * plain names. Listener registration and delivery are abstract too, and the enum-based
 * fireListeners overload only builds a DataSourceEvent and hands it to the single-argument
 * version.
 */
package com.ixsadex.connectors.datasource;

import com.ixsadex.connectors.manager.ConnectorManager;
import com.ixsadex.connectors.models.DataSource;

import java.util.List;

public abstract class DataSourceManager
{
  /**
   * The result is whatever doAddDataSource returns; this method adds no checks and fires no events
   * of its own.
   */
  public boolean addDataSource(DataSource ds) throws Exception
  {
    return doAddDataSource(ds);
  }

  public boolean updateDataSource(DataSource ds) throws Exception
  {
    return doUpdateDataSource(ds);
  }

  public DataSource getDataSource(String dsId) throws Exception
  {
    return doGetDataSource(dsId);
  }

  /**
   * Loads the stored data sources at startup and returns how many there are.
   */
  public abstract int initialLoad(ConnectorManager cm) throws Exception;

  public abstract List<DataSource> getDataSources() throws Exception;

  public abstract List<DataSource> getDataSources(String type) throws Exception;

  public abstract List<String> listDataSources(String type) throws Exception;

  public abstract boolean removeDataSource(String dsId) throws Exception;

  public abstract boolean doUpdateDataSource(DataSource ds) throws Exception;

  public abstract DataSource doGetDataSource(String dsId) throws Exception;

  public abstract List<String> removeDataSources(String id) throws Exception;

  public abstract boolean doAddDataSource(DataSource ds) throws Exception;

  public abstract void addListener(DataSourceListener listener);

  public abstract void removeListener(DataSourceListener listener);

  public abstract void fireListeners(DataSourceEvent ev);

  public void fireListeners(DataSourceEvent.Type type, DataSourceEvent.Status status, String msg, DataSource ds) throws Exception
  {
    // Enum names become the event's string fields, e.g. Type.ADD with Status.OK gives type "ADD"
    // and status "OK".
    fireListeners(new DataSourceEvent(type.toString(),status.toString(),msg,ds));
  }

}
