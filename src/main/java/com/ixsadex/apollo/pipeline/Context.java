package com.ixsadex.apollo.pipeline;

/**
 * Values that travel with documents through a pipeline, such as its id and the target collection.
 */
public interface Context {

  Object get(String key);

  String getString(String key);

  default String getString(String key, String defaultValue) {
    String value = getString(key);
    return value != null ? value : defaultValue;
  }

  boolean getBoolean(String key, boolean defaultValue);

  void set(String key, Object value);

  /**
   * A context that sees this one's values, and whose own values stay out of this one.
   */
  Context newChildContext();
}
