package com.ixsadex.connectors.db;

/**
 * Visits the entries of one connector database table, optionally within a key range and up to a
 * number of rows.
 */
public abstract class DbVisitor {

  /**
   * By default no start or end key is given and the row limit is Long.MAX_VALUE. Override these to
   * narrow the visit.
   */
  public String getStartKey() {
    return null;
  }

  public String getEndKey() {
    return null;
  }

  public long getRows() {
    return Long.MAX_VALUE;
  }

  public abstract void visit(String key, Object value);
}
