package com.ixsadex.connectors.salesforce.util;

import crawler.common.util.LRUCache;

/**
 * A map that keeps the given number of entries, dropping the least recently used one when full.
 */
public class SalesforceLRUCache<K, V> extends LRUCache<K, V> {

  private static final long serialVersionUID = 1L;

  /**
   * maxEntries goes unchanged to the LRUCache constructor.
   */
  public SalesforceLRUCache(int maxEntries) {
    super(maxEntries);
  }
}
