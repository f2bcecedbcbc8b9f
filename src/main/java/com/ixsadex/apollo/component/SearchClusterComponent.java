package com.ixsadex.apollo.component;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.util.NamedList;

/**
 * The search cluster's collections, each reached through a client of the cluster's Solr.
 */
public class SearchClusterComponent {

  private final SolrClient solr;

  public SearchClusterComponent(SolrClient solr) {
    this.solr = solr;
  }

  /**
   * A client whose requests go to the collection, unless they name another one.
   */
  public SolrClient getSolrServer(String collection) {
    return new SolrClient() {
      @Override
      public NamedList<Object> request(SolrRequest request, String other) throws SolrServerException, IOException {
        return solr.request(request, null == other ? collection : other);
      }

      @Override
      public void close() {
      }
    };
  }
}
