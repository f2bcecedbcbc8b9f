package com.ixsadex.connectors.anda;

import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.job.ConnectorJob;

import crawler.common.config.CrawlConfig;

/**
 * Gives the crawl configuration of a job.
 */
public interface CrawlConfigProvider {

  /**
   * Returns the crawl configuration for the given job; failures surface as ConnectorException.
   */
  CrawlConfig get(ConnectorJob job) throws ConnectorException;
}
