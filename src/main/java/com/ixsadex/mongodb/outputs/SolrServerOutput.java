/*
 * Converts pipeline documents into Solr input documents and adds them through a shared SolrClient,
 * committing once every batchSize additions; deletions go to Solr either by id or by a query on
 * the _namespace field.
 */
package com.ixsadex.mongodb.outputs;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;

public class SolrServerOutput implements ConnectorOutput {

    private Logger logger = Logger.getLogger(SolrServerOutput.class);
    private SolrClient solrServer;
    private int batchSize = 100;
    /**
     * Number of additions since the last commit, carried across sendDocument calls and reset to
     * zero whenever a commit runs.
     */
    private int documentCounter = 0;

    public SolrServerOutput(SolrClient solrServer) {
        this.solrServer = solrServer;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    private SolrInputDocument toSolrDocument(PipelineDocument doc) {
        SolrInputDocument solrDoc = new SolrInputDocument(new String[0]);
        // Each flattened field becomes one Solr field under the same name.
        for (PipelineField f : doc.getFlattenedFields()) {
            solrDoc.addField(f.getName(), f.getValue());
        }
        return solrDoc;
    }

    @Override
    public void sendDocument(PipelineDocument document, String action) throws SolrServerException, IOException {
        solrServer.add(toSolrDocument(document));
        documentCounter++;
        // With batchSize 100, the hundredth add commits and resets the counter; a batchSize of
        // zero or below commits after every add.
        if (documentCounter >= batchSize) {
            documentCounter = 0;
            solrServer.commit();
            logger.info("Performing commit");
        }
    }

    @Override
    public void deleteById(String id) throws SolrServerException, IOException {
        solrServer.deleteById(id);
    }

    @Override
    public void deleteByNamespace(String dbName, String collectionName) throws SolrServerException, IOException {
        String namespace = dbName + "." + collectionName;
        // Escaping makes the dot and any query syntax literal, so "shop.orders" matches only that
        // namespace.
        solrServer.deleteByQuery("_namespace : " + ClientUtils.escapeQueryChars(namespace));
    }
}
