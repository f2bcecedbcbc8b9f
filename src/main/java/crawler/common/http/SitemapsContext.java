package crawler.common.http;

import crawler.common.config.CrawlConfig;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What one reading of site maps keeps: whether only the pages changed since the last job are
 * wanted (sitemap_incremental_crawling), and the site maps read so far, so that an index that
 * names itself is read once.
 */
public class SitemapsContext {

  public static final String INCREMENTAL_CRAWLING = "sitemap_incremental_crawling";

  private final boolean incremental;
  /**
   * A concurrent set, so that one context can be shared between threads.
   */
  private final Set<String> visited = ConcurrentHashMap.newKeySet();

  private SitemapsContext(boolean incremental) {
    this.incremental = incremental;
  }

  public static SitemapsContext create(CrawlConfig.View config) {
    // Off unless the global setting is true.
    return new SitemapsContext(config.getGlobalBoolean(INCREMENTAL_CRAWLING, false));
  }

  public boolean isIncremental() {
    return incremental;
  }

  /**
   * False when the site map was read already.
   */
  public boolean visit(String url) {
    // Matches are exact strings, so URLs differing only in case are read twice.
    return visited.add(url);
  }
}
