/*
 * Declares the storage a crawl database sits on: named concurrent maps plus one info map, with a
 * lifecycle of init, open, use, persist, close and shutdown. StoreUtils builds open-state guards
 * and a summary on top of it.
 */
package crawler.crawldb;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Where a crawl keeps its items between runs: named maps, and an info map about the crawl.
 */
public interface Store {

  void init(CrawlConfig.View config) throws ComponentInitException;

  void open() throws StoreException;

  void open(String path) throws StoreException;

  boolean isOpen();

  Set<String> getMapNames() throws StoreException;

  ConcurrentMap<String, Object> getInfoMap() throws StoreException;

  /**
   * Takes a plain Map and returns a ConcurrentMap.
   */
  ConcurrentMap<String, Object> putInfoMap(Map<String, Object> infoMap) throws StoreException;

  boolean hasMap(String name) throws StoreException;

  <K, V> ConcurrentMap<K, V> makeNewMap(String name) throws StoreException;

  <K, V> ConcurrentMap<K, V> getMap(String name) throws StoreException;

  void removeMap(String name) throws StoreException;

  void persist() throws StoreException;

  void close() throws StoreException;

  void shutdown();

  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;
}
