/*
 * Picks items by exact, case-sensitive lookup of their id in a set fixed at construction.
 */
package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

import java.util.Arrays;
import java.util.Set;

/**
 * Refreshes the items with one of the given ids.
 */
public class IDExactMatchRefreshPolicy implements RefreshPolicy {

  private final Set<String> ids;

  public IDExactMatchRefreshPolicy(String[] ids) {
    // A null array gives an empty set, which picks nothing. Set.copyOf throws on a null element
    // and keeps one copy of each duplicate.
    this.ids = null == ids ? Set.of() : Set.copyOf(Arrays.asList(ids));
  }

  @Override
  public boolean shouldRefresh(CrawlItem item) {
    return ids.contains(item.getID());
  }
}
