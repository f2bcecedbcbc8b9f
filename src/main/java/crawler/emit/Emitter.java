package crawler.emit;

import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;
import crawler.common.DeleteItem;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * Sends what the crawler fetched, and the deletion of what is gone, to where it is indexed.
 */
public interface Emitter {

  void init(CrawlConfig.View config) throws ComponentInitException;

  /**
   * Sends one fetched item. Any failure is thrown to the caller.
   */
  void emit(CrawlItem item) throws Exception;

  /**
   * Removes what was indexed for the item, by its id or by its delete-by field.
   */
  void delete(DeleteItem item) throws Exception;

  void shutdown();

  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;
}
