package com.ixsadex.connectors.salesforce.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps the given number of entries, dropping the least recently used one when full.
 */
public class SalesforceLRUCache<K, V> extends LinkedHashMap<K, V> {

  private final int maxEntries;

  public SalesforceLRUCache(int maxEntries) {
    super(16, 0.75f, true);
    this.maxEntries = maxEntries;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > maxEntries;
  }
}
