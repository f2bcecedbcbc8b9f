package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the fields or the metadata of an emitted item.
 */
public class MapBuilder {

  /**
   * Keeps insertion order. Setting an existing key replaces its value but keeps its first
   * position.
   */
  private final Map<String, Object> map = new LinkedHashMap<>();

  public MapBuilder setString(String key, String value) {
    map.put(key, value);
    return this;
  }

  public MapBuilder setLong(String key, long value) {
    map.put(key, value);
    return this;
  }

  /**
   * Adds every entry of the given map, which may be null.
   */
  public MapBuilder merge(Map<String, ?> values) {
    if (values != null) {
      // Entries replace values already set under the same keys.
      map.putAll(values);
    }
    return this;
  }

  public Map<String, Object> build() {
    // Returns the live map, not a copy, so later setter calls change a built map.
    return map;
  }
}
