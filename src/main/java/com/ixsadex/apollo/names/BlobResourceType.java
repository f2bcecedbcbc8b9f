package com.ixsadex.apollo.names;

/**
 * The kinds of blobs of the blob store.
 */
public enum BlobResourceType {
  FILE
}
