/*
 * Leaves the refresh decision to a script run through the given runner, with the item bound under
 * the name "item".
 */
package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.script.ScriptRunner;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the items for which the script, seeing the item as "item", gives true.
 */
public class ScriptRefreshPolicy implements RefreshPolicy {

  private static final Logger LOG = LoggerFactory.getLogger(ScriptRefreshPolicy.class);

  private final String script;
  private final ScriptRunner runner;

  public ScriptRefreshPolicy(String script, ScriptRunner runner) {
    this.script = script;
    this.runner = runner;
  }

  @Override
  public boolean shouldRefresh(CrawlItem item) {
    try {
      // Only a Boolean true result picks the item; the string "true", a number or null all count
      // as no.
      return Boolean.TRUE.equals(runner.run(script, Collections.singletonMap("item", item)));
    } catch (Exception e) {
      // A failing script is logged and counts as no, so one bad item does not end the caller's
      // loop over items.
      LOG.warn("Refresh script failed for " + item.getID(), e);
      return false;
    }
  }
}
