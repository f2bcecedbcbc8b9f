package com.ixsadex.apollo.blob;

/**
 * Where the blob store keeps its records: the Solr collection of the blobs' manifests, from the
 * setting {@value #COLLECTION} (default "system_blobs").
 */
public class BlobConfiguration {

  public static final String COLLECTION = "connectors.blobs.collection";

  /**
   * Read once, when the object is made; later changes to the property are not seen.
   */
  public String solrCollection = System.getProperty(COLLECTION, "system_blobs");
}
