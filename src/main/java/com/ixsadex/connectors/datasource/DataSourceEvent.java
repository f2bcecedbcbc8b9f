/*
 * Describes one change to a data source for listeners: a type, a status, an optional message and
 * the affected DataSource. Type and status are stored as plain strings, usually the names of the
 * nested enums, and the class has no setters.
 */
package com.ixsadex.connectors.datasource;

import com.ixsadex.connectors.models.DataSource;

public class DataSourceEvent
{
  public enum Type
  {
    ADD,
    UPDATE,
    REMOVE
  }

  public enum Status
  {
    OK,
    FAIL,
    EXCEPTION;
  }

  protected DataSource ds;
  protected String type;
  protected String status;
  protected String msg;

  public DataSourceEvent(String type, String status, DataSource ds)
  {
    // Delegates with a null message, so getMessage returns null and toString prints msg=null.
    this(type,status,null,ds);
  }

  public DataSourceEvent(String type, String status, String msg, DataSource ds)
  {
    this.type = type;
    this.status = status;
    this.msg = msg;
    this.ds = ds;
  }

  public String getType()
  {
    return type;
  }

  public String getStatus()
  {
    return status;
  }

  public String getMessage()
  {
    return msg;
  }

  public DataSource getDataSource()
  {
    return ds;
  }

  public String toString()
  {
    // The data source is appended through its own toString, so a null data source prints as
    // ds=null.
    return "type="+type+",status="+status+",msg="+msg+",ds="+ds;
  }
}
