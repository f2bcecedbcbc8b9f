/*
 * Cleans up after a data source is removed. On a REMOVE event it resets the connector state,
 * deletes the data source's crawl database directory, and sends a delete-by-query through the
 * pipeline for all documents tagged with the data source id. The cleanup and the document deletion
 * sit in separate try blocks, so a failure in the first is logged and the deletion still runs.
 */
package com.ixsadex.connectors.salesforce;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceConnectorListener extends ConnectorListener {

  private final Logger logger = LoggerFactory.getLogger(SalesforceConnectorListener.class);

  public void filteredEvent(DataSourceEvent event) {
    DataSource datasource = event.getDataSource();
    // Events of any other type are ignored.
    if (DataSourceEvent.Type.REMOVE.toString().equals(event.getType())) {
      String datasourceID = datasource.getId();
      logger.info("Removing datasource {}", datasourceID);
      // Reset the connector and delete the MapDB directory
      try {
        // If this reset throws, the directory deletion below is skipped too.
        cc.reset(datasourceID);

        // The path is CONNECTORS_CRAWLDB_DIR, then lucid.salesforce, then the data source id.
        File datasourceCrawlDBDirectory = new File(ConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator + "lucid.salesforce" +
            File.separator + datasourceID);
        if (datasourceCrawlDBDirectory.exists()) {
          FileUtils.deleteDirectory(datasourceCrawlDBDirectory);
        } else {
          logger.info("MapDB directory for datasource {} does not exist", datasourceID);
        }
      } catch (Throwable t) {
        logger.info("MapDB directory of datasource {} was not deleted", datasourceID, t);
      }

      // Delete all the documents from index
      try {
        // For the id ds1 this gives _query_:{!field f='_lw_data_source_s' v='ds1'}, an exact match
        // on the data source field.
        String deleteQuery = String.format("_query_:{!field f='_lw_data_source_s' v='%s'}", datasourceID);
        logger.info("Query to delete documents of datasource {}: {}", datasourceID, deleteQuery);
        PipelineDocument deleteDocument = PipelineDocument.newDeleteByQuery(deleteQuery, true);
        cc.getPipeline().process(deleteDocument, null, datasource);
      } catch (Throwable t) {
        logger.info("Documents of datasource {} were not deleted from Solr index", datasourceID, t);
      }
    }
  }
}
