package com.ixsadex.fusion.connector.plugin.api.cache;

/**
 * Values that a plug-in keeps between fetches of one job.
 */
public interface CacheManager<K> {

  <V> V get(K key, Class<V> type);

  /**
   * Stored under key for get to read back with its type.
   */
  void put(K key, Object value);
}
