/*
 * Combines refresh policies so that an item is refreshed when any one of them agrees. The policies
 * are asked in list order, and the first one that says yes ends the search, so later policies are
 * not asked about that item.
 */
package crawler.common.refresh;

import crawler.common.CrawlItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes an item when any of its policies does.
 */
public class ChainedRefreshPolicy implements RefreshPolicy {

  private static final Logger LOG = LoggerFactory.getLogger(ChainedRefreshPolicy.class);

  private final List<RefreshPolicy> policies;
  private final boolean diagnosticMode;

  public ChainedRefreshPolicy(List<RefreshPolicy> policies, boolean diagnosticMode) {
    this.policies = policies;
    this.diagnosticMode = diagnosticMode;
  }

  @Override
  public boolean shouldRefresh(CrawlItem item) {
    for (RefreshPolicy policy : policies) {
      if (policy.shouldRefresh(item)) {
        // In diagnostic mode, the log names the policy that picked the item. Only that first
        // matching policy is named.
        if (diagnosticMode) {
          LOG.info("Refreshing [ {} ] by {}", item.getID(), policy.getClass().getSimpleName());
        }
        return true;
      }
    }
    return false;
  }
}
