/*
 * Holds the parameters and the time that a fetcher hands to its next run.
 */
package com.ixsadex.connectors.common.models;

import java.util.HashMap;
import java.util.Map;

/**
 * The state a fetcher leaves behind for its next run.
 */
public class Checkpoint {

  private Map<String, Object> params;
  /**
   * Zero until setTime is called.
   */
  private long time;

  public Checkpoint() {
    this(null);
  }

  public Checkpoint(Map<String, Object> params) {
    // A null map is replaced by an empty HashMap, here and in setParams, so getParams never
    // returns null.
    this.params = params != null ? params : new HashMap<>();
  }

  public Map<String, Object> getParams() {
    return params;
  }

  public void setParams(Map<String, Object> params) {
    this.params = params != null ? params : new HashMap<>();
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  @Override
  public String toString() {
    return "Checkpoint [time=" + time + ", params=" + params + "]";
  }
}
