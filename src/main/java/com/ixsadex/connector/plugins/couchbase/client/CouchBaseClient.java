/*
 * Defines the read operations the connector needs: open, testLogin, and two callback methods. The
 * callback methods pass each bucket entry or document to a Consumer as an item whose exists flag
 * marks whether it was found. Because the interface extends AutoCloseable, a client can be used in
 * try-with-resources.
 */
package com.ixsadex.connector.plugins.couchbase.client;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Client to read buckets and documents from Couchbase.
 */
public interface CouchBaseClient extends AutoCloseable {

    void open() throws IOException;

    void withBucket(String bucketId,
                    Consumer<CouchBaseBucketItem> process);

    void withDocument(String bucketId, String docId,
                      Consumer<CouchBaseDocumentItem> process);

    boolean testLogin(String bucketId);

    interface CouchBaseBucketItem {
        boolean exists();

        String getId();
    }

    interface CouchBaseDocumentItem {
        boolean exists();

        Map<String, Object> getFields();
    }
}
