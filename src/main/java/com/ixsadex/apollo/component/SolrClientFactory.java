package com.ixsadex.apollo.component;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.util.NamedList;

/**
 * Clients of the collections of one Solr, each reached through the Solr's client.
 */
public class SolrClientFactory {

  private final SolrClient solr;

  public SolrClientFactory(SolrClient solr) {
    this.solr = solr;
  }

  /**
   * A client whose requests go to the collection, unless they name another one.
   */
  public SolrClient getSolrServer(String collection) {
    // A new wrapper on each call; all of them share one underlying client.
    return new SolrClient() {
      @Override
      public NamedList<Object> request(SolrRequest request, String other) throws SolrServerException, IOException {
        return solr.request(request, null == other ? collection : other);
      }

      // Does nothing, so closing a wrapper leaves the shared client open for the others.
      @Override
      public void close() {
      }
    };
  }
}
