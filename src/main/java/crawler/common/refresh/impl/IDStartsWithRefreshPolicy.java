package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

/**
 * Refreshes the items whose id starts with one of the prefixes.
 */
public class IDStartsWithRefreshPolicy implements RefreshPolicy {

  private final String[] prefixes;

  public IDStartsWithRefreshPolicy(String[] prefixes) {
    this.prefixes = prefixes;
  }

  @Override
  public boolean shouldRefresh(CrawlItem item) {
    // Prefixes are compared case-sensitively, and the first one that matches ends the loop.
    for (String prefix : prefixes) {
      if (item.getID().startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
