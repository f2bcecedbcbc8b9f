/*
 * An immutable record of a stored file: its name, connector, collection, id, size and modification
 * time, set once in the constructor and only read through getters.
 */
package com.ixsadex.common.models;

/**
 * A file that is stored for a connector, optionally for one collection and data source.
 */
public class Resource {

  private final String name;
  private final String connector;
  private final String collection;
  private final String id;
  private final long size;
  private final long modified;

  /**
   * Nothing is checked, so null strings and negative numbers are kept as given.
   */
  public Resource(String name, String connector, String collection, String id, long size, long modified) {
    this.name = name;
    this.connector = connector;
    this.collection = collection;
    this.id = id;
    this.size = size;
    this.modified = modified;
  }

  public String getName() {
    return name;
  }

  public String getConnector() {
    return connector;
  }

  public String getCollection() {
    return collection;
  }

  public String getId() {
    return id;
  }

  public long getSize() {
    return size;
  }

  public long getModified() {
    return modified;
  }
}
