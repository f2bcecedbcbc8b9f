package com.ixsadex.connectors.servicenow.crawldb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps the given number of entries, dropping the least recently used one when full.
 */
public class ServiceNowLRUCache<K, V> extends LinkedHashMap<K, V> {

  private final int maxEntries;

  public ServiceNowLRUCache(int maxEntries) {
    super(16, 0.75f, true);
    this.maxEntries = maxEntries;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > maxEntries;
  }
}
