/*
 * Lists JDBC driver blobs from a blob store, keeping only the most recently modified blob per id.
 * Each kept blob is wrapped as a DriverContext whose name, size and stream come from that blob.
 */
package com.ixsadex.connectors.dih.driver;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.util.BlobPathUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class BlobStoreDriverSource implements JDBCDriverSource
{

  private final BlobStore blobStore;

  public BlobStoreDriverSource(BlobStore blobStore)
  {
    this.blobStore = blobStore;
  }

  @Override
  public List<DriverContext> getAll(String collection) throws IOException
  {
    // Only blobs tagged resourceType driver:jdbc are requested.
    final Map<String, String> filters = ImmutableBiMap.of("resourceType", "driver:jdbc");
    final Set<String> processed = Sets.newHashSet();

    return blobStore.findBlobs(null, false, false, filters).stream()
        .sorted(Comparator.comparing(Blob::getModifiedTime).reversed()) // find latest only
        .filter(blob -> processed.add(blob.getId())) // filter twice versioned
        .map(blob -> new DriverContext()
        {
          @Override
          public String getName()
          {
            // stripStart removes every leading separator character, not just one.
            return StringUtils.stripStart(blob.getId(), BlobPathUtils.PATH_SEPARATOR_STRING_VALUE);
          }

          @Override
          public long getLength()
          {
            return blob.getSize();
          }

          @Override
          public InputStream getInputStream() throws FileNotFoundException
          {
            // The stream is opened on each call, not when the list is built.
            return blob.open();
          }
        }).collect(Collectors.toList());
  }
}
