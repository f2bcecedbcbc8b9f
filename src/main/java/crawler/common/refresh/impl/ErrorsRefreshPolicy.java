package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

/**
 * Refreshes the items whose last crawl failed.
 */
public class ErrorsRefreshPolicy implements RefreshPolicy {

  @Override
  public boolean shouldRefresh(CrawlItem item) {
    // A failed emit counts as a failed crawl.
    return item.isError() || item.isFailedEmit();
  }
}
