/*
 * A policy with a fixed answer for every item. The private constructor means the two shared
 * instances, one for each answer, are the only ones.
 */
package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

/**
 * Refreshes every item, or none.
 */
public class AllOrNothingRefreshPolicy implements RefreshPolicy {

  public static final AllOrNothingRefreshPolicy ALL = new AllOrNothingRefreshPolicy(true);
  public static final AllOrNothingRefreshPolicy NOTHING = new AllOrNothingRefreshPolicy(false);

  private final boolean all;

  private AllOrNothingRefreshPolicy(boolean all) {
    this.all = all;
  }

  @Override
  public boolean shouldRefresh(CrawlItem item) {
    // The item is never read, so a null item gets the same answer.
    return all;
  }
}
