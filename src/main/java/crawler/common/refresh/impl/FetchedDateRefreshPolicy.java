package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

import java.util.concurrent.TimeUnit;

/**
 * Refreshes the items last fetched longer ago than the given number of seconds.
 */
public class FetchedDateRefreshPolicy implements RefreshPolicy {

  private final long maxAgeMs;

  public FetchedDateRefreshPolicy(int seconds) {
    // Example: 3600 seconds gives 3,600,000 ms.
    this.maxAgeMs = TimeUnit.SECONDS.toMillis(seconds);
  }

  @Override
  public boolean shouldRefresh(CrawlItem item) {
    // An item fetched exactly maxAgeMs ago is not refreshed yet; it must be older.
    return System.currentTimeMillis() - item.getFetchedDate() > maxAgeMs;
  }
}
