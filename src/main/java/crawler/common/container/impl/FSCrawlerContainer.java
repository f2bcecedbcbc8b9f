package crawler.common.container.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.WriteableFS;

/**
 * The working directory of a crawl, on a writeable file system.
 */
public class FSCrawlerContainer {

  private final WriteableFS fs;
  private final CrawlConfig config;
  private final String directory;

  public FSCrawlerContainer(WriteableFS fs, CrawlConfig config, String directory) {
    this.fs = fs;
    this.config = config;
    this.directory = directory;
  }

  public WriteableFS getFS() {
    return fs;
  }

  /**
   * The directory of this crawl: the container root and the crawl's id.
   */
  public String getDirectory() {
    // The id follows the root after the file system's separator, e.g. root "/crawls" and id "web1"
    // on "/" give "/crawls/web1".
    return directory + fs.getFileSeparator() + config.getID();
  }
}
