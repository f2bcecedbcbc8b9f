/*
 * Declares the life cycle of a crawl run. A run is set up with a configuration and given its
 * crawler and store. It is then started, stopped or aborted, and finally shut down. Its status and
 * collected exceptions can be queried throughout.
 */
package crawler.control;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.crawldb.Store;

import java.util.List;

/**
 * Runs a crawl: starts, stops and aborts it and reports its status.
 */
public interface CrawlController {

  /**
   * The states a run can report, from ready through running to stopped, finished or error.
   */
  enum Status {
    READY, STARTING, RUNNING, STOPPING, STOPPED, FINISHING, FINISHED, ERROR
  }

  void init(CrawlConfig.View config) throws ComponentInitException;

  void setCrawlerAndStore(Crawler crawler, Store store) throws ComponentInitException;

  void start() throws CrawlControllerException;

  void stop() throws CrawlControllerException;

  void abort() throws CrawlControllerException;

  void shutdown();

  CrawlStatus getStatus();

  List<CrawlControllerException> getExceptions();

  /**
   * Throws CrawlConfigException when the given configuration is not acceptable.
   */
  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;
}
