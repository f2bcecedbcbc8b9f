package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * Fetches items by id for the crawler.
 */
public interface Fetcher {

  /**
   * Receives the fetcher's own view of the crawl configuration.
   */
  void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException;

  /**
   * What is at the id now. The last-modified time and signature that the item had at its last
   * fetch let the fetcher report it unmodified.
   */
  Content fetch(String id, long lastModified, String signature) throws Exception;

  /**
   * Releases what the fetcher holds. FSFetcher closes its FS here.
   */
  void shutdown();

  /**
   * Checks a configuration without changing this fetcher's state.
   */
  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;
}
