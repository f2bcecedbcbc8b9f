/*
 * Rejects Alfresco connection URLs that do not contain the CMIS 1.1 AtomPub path anywhere in them,
 * raising a CrawlConfigException against the cmis_repo_url field; everything else comes from
 * CMISFetcher.
 */
package com.ixsadex.connectors.anda.cmis.impl.alfresco;

import com.ixsadex.connectors.anda.cmis.impl.CMISFetcher;

import crawler.common.config.CrawlConfigException;

public class AlfrescoFetcher extends CMISFetcher {

  @Override
  protected void validateConnectionURL(String connectionUrl) throws CrawlConfigException {
    if (!connectionUrl.contains("cmis/versions/1.1/atom")) {
      throw new CrawlConfigException("cmis_repo_url", "This fetcher currently only supports CMIS 1.1 AtomPub bindings.  See https://wiki.alfresco.com/wiki/CMIS for an example.");
    }
  }
}
