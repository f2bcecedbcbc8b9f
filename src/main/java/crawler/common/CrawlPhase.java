package crawler.common;

/**
 * The step of the crawl in which something happened to an item.
 */
public enum CrawlPhase {
  /**
   * The phase that CrawlItemException.getPhase() reports for a failed item.
   */
  FETCH, EMIT, DELETE
}
