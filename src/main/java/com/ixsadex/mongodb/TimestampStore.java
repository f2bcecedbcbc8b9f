package com.ixsadex.mongodb;

import org.bson.types.BSONTimestamp;

/**
 * Interface for storing and retrieving a timestamp from some persistent source.
 * The timestamp indicates where in the oplog we are reading. It can also be the
 * time when a full load of the collection was performed. 
 *
 */
public interface TimestampStore {

  /**
   * Reads the timestamp
   * @return The timestamp stored or null if not found 
   */
  public BSONTimestamp readTimestamp();
  
  /**
   * Saves the timestamp
   * @return true if successfully saved, false otherwise
   */
  public boolean saveTimestamp(BSONTimestamp timestamp);
}
