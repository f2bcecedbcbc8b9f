package com.ixsadex.connectors.anda;

import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.job.ConnectorJob;

import crawler.common.config.CrawlConfig;

/**
 * The crawl configuration built from the job's data source and its type.
 */
public class DefaultCrawlConfigProvider implements CrawlConfigProvider {

  @Override
  public CrawlConfig get(ConnectorJob job) throws ConnectorException {
    // Delegates entirely to AndaUtils.initConfig; its ConnectorException passes through unchanged.
    return AndaUtils.initConfig(job);
  }
}
