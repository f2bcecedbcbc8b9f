package com.ixsadex.apollo.component;

import org.apache.solr.client.solrj.SolrClient;

/**
 * The search cluster's collections, each reached through a client of the cluster's Solr.
 */
public class SearchClusterComponent extends SolrClientFactory {

  public SearchClusterComponent(SolrClient solr) {
    // All of its behavior comes from SolrClientFactory.
    super(solr);
  }
}
