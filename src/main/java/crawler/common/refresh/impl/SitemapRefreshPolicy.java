package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.config.CrawlConfig;
import crawler.common.refresh.RefreshPolicy;

import java.util.Set;

/**
 * Refreshes the site maps that the crawl was given, so that what they list is found again.
 */
public class SitemapRefreshPolicy implements RefreshPolicy {

  public static final String SITEMAP_URLS = "sitemapURLs";

  private final Set<String> sitemaps;

  public SitemapRefreshPolicy(CrawlConfig.View config) {
    String[] urls = config.getGlobalStringArray(SITEMAP_URLS);
    // Set.of throws on a duplicate or null URL, so each sitemap URL must be listed once.
    this.sitemaps = null == urls ? Set.of() : Set.of(urls);
  }

  @Override
  public boolean shouldRefresh(CrawlItem item) {
    return sitemaps.contains(item.getID());
  }
}
