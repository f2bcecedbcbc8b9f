package com.ixsadex.apollo.blob;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.models.Blob;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * The blob store: files that users upload (JDBC drivers, documents to index), each kept under an id
 * with metadata by which it is found.
 */
public interface BlobStore {

  /**
   * The blob of the id, if there is one.
   */
  Optional<Blob> getBlob(String id) throws IOException;

  /**
   * The blobs under a path (the root when it is null), only its own or, when recursive, those of its
   * sub-paths too, whose metadata holds every entry of the filters.
   */
  Collection<Blob> findBlobs(String path, boolean recursive, boolean includeDirectories, Map<String, String> filters)
      throws IOException;
}
