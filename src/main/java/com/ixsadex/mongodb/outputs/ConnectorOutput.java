package com.ixsadex.mongodb.outputs;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

/**
 * Interface for output implementations.
 *
 */
public interface ConnectorOutput {

    /**
     * Send a document to the output
     */
    public void sendDocument(PipelineDocument document, String action) throws Exception;

    /**
     * Delete a document by ID
     */
    public void deleteById(String id) throws Exception;

    /**
     * Delete the documents of a collection (namespace: dbName.collectionName)
     */
    public void deleteByNamespace(String dbName, String collectionName) throws Exception;

}
