package crawler.common.refresh;

import crawler.common.CrawlItem;

/**
 * Decides which items that an earlier crawl fetched are fetched again.
 */
public interface RefreshPolicy {

  /**
   * True to fetch the item again in the current crawl.
   */
  boolean shouldRefresh(CrawlItem item);
}
