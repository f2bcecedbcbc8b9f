/*
 * Reacts to datasource events and acts only on removal. For a REMOVE event it calls cc.reset,
 * deletes the Jive crawl storage directory if it still exists, and then sends a delete-by-query
 * for the datasource's documents through cc's pipeline. Each of the two stages has its own catch,
 * so a failure in the first does not stop the index delete.
 */
package com.ixsadex.connectors.jive;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveConnectorListener extends ConnectorListener{

    private final Logger logger = LoggerFactory.getLogger(JiveConnectorListener.class);

    public JiveConnectorListener(){
        logger.info("Creating JiveConnectorListener");
    }

    public void filteredEvent(DataSourceEvent event){
        logger.info("Calling filteredEvent: {}", event.getType());

        DataSource ds = event.getDataSource();

        // The event type is compared as a string against the enum name; every other event type is
        // logged and ignored.
        if(DataSourceEvent.Type.REMOVE.toString().equals(event.getType())){
            String datasourceID = ds.getId();
            logger.info("Removing datasource: {}", datasourceID);

            try{
                cc.reset(datasourceID);
                // Same CONNECTORS_CRAWLDB_DIR/lucid.jive/<id>/storage layout that
                // JiveConnector.reset uses.
                File datasourceCrawlDBDirectory = new File(ConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator + "lucid.jive"
                        + File.separator + datasourceID + File.separator + "storage");

                // The existence check sends an already missing directory to the informational
                // branch instead of reporting it as removed.
                if(datasourceCrawlDBDirectory.exists()){
                    FileUtils.deleteDirectory(datasourceCrawlDBDirectory);
                    logger.info("CrawlDB of datasource: {} in path: {}, was removed",
                            datasourceID, datasourceCrawlDBDirectory.getAbsolutePath());
                }
                else{
                    logger.info("MapDB directory for datasource {} does not exist", datasourceID);
                }

            }
            catch (Throwable t){
                // Any throwable from reset or the directory delete is logged here and the index
                // delete below is still attempted.
                logger.info("MapDB directory of datasource {} was not deleted", datasourceID, t);
            }

            try{
                // The query matches documents whose _lw_data_source_s equals the removed
                // datasource's id.
                String deleteQuery = String.format("_query_:{!field f='_lw_data_source_s' v='%s'}", datasourceID);
                logger.info("Query to delete documents of datasource {}: {}", datasourceID, deleteQuery);
                PipelineDocument deleteDocument = PipelineDocument.newDeleteByQuery(deleteQuery, true);
                cc.getPipeline().process(deleteDocument, null, ds);
            }
            catch (Throwable t){
                logger.info("Documents of datasource {} were not deleted from Solr index", datasourceID, t);
            }
        }
    }

}
