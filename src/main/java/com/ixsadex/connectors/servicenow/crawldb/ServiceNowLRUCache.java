package com.ixsadex.connectors.servicenow.crawldb;

import crawler.common.util.LRUCache;

/**
 * A map that keeps the given number of entries, dropping the least recently used one when full.
 */
public class ServiceNowLRUCache<K, V> extends LRUCache<K, V> {

  private static final long serialVersionUID = 1L;

  /**
   * The connector passes 100, so its filter cache holds at most 100 entries.
   */
  public ServiceNowLRUCache(int maxEntries) {
    super(maxEntries);
  }
}
