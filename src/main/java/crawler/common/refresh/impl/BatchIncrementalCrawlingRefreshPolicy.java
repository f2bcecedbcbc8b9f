package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

/**
 * Catches up: refreshes the items that did not reach the index in their last crawl.
 */
public class BatchIncrementalCrawlingRefreshPolicy implements RefreshPolicy {

  @Override
  public boolean shouldRefresh(CrawlItem item) {
    // An emitted item whose emit failed also counts as not reached.
    return !item.isEmitted() || item.isFailedEmit();
  }
}
