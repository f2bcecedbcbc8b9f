/*
 * Holds a Context as a local map over an optional parent. Reads fall back through the chain of
 * parents, while writes stay local, so a child never changes what its parent sees.
 */
package com.ixsadex.apollo.pipeline.impl;

import com.ixsadex.apollo.pipeline.Context;

import java.util.HashMap;
import java.util.Map;

public class DefaultContext implements Context {

  private final Context parent;
  private final Map<String, Object> values = new HashMap<>();

  public DefaultContext() {
    this(null);
  }

  public DefaultContext(Context parent) {
    this.parent = parent;
  }

  @Override
  public synchronized Object get(String key) {
    // Checking containsKey rather than for null lets a key set locally to null hide the parent's
    // value instead of falling through to it.
    if (values.containsKey(key)) {
      return values.get(key);
    }
    return parent != null ? parent.get(key) : null;
  }

  @Override
  public String getString(String key) {
    Object value = get(key);
    return value != null ? value.toString() : null;
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = get(key);
    if (value == null) {
      return defaultValue;
    }
    // Any non-Boolean value is parsed from its text, so "TRUE" gives true and any other text gives
    // false.
    return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
  }

  @Override
  public synchronized void set(String key, Object value) {
    values.put(key, value);
  }

  @Override
  public Context newChildContext() {
    return new DefaultContext(this);
  }
}
