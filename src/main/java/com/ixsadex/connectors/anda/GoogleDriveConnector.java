/*
 * Google Drive connector built on AndaConnector. Its reset deletes every document tagged with this
 * data source's ID from the recrawl collection named in the data source, commits, and only then
 * runs the parent reset.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.anda.type.GoogleDriveConfig;
import com.ixsadex.connectors.models.DataSource;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;

public class GoogleDriveConnector extends AndaConnector {

  @Inject
  public GoogleDriveConnector(
      SolrClientFactory solrClientFactory
  ) {
    super(solrClientFactory);
  }

  // When resetting we must remove all of the state for this connector.
  @Override
  public void reset(String dsID) throws Exception {
    DataSource ds = getDataSource(dsID);
    String collectionName = ds.getString("f.fs." + GoogleDriveConfig.RECRAWL_COLLECTION_PROP);
    SolrClient solrClient = solrClientFactory.getSolrServer(collectionName);
    solrClient.deleteByQuery(String.format("%s:%s", "data_source_id_s", dsID));
    // The commit makes the deletions visible before the parent reset clears the rest of the
    // connector state.
    solrClient.commit(collectionName);
    super.reset(dsID);
  }

}
