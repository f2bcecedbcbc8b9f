/*
 * Adds to the shared crawl properties the file size limits and the file metadata switch, each
 * exposed under an "f."-prefixed schema name.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.connectors.config.supplier.MaxBytesDefaultValueSupplier;

/**
 * The crawl properties of file system data sources: the file size limits and file metadata.
 */
public abstract class AndaFsProps extends AndaBaseProps {

  /**
   * The default comes from MaxBytesDefaultValueSupplier rather than a fixed string. The minimum of
   * -1 admits the no-limit value.
   */
  @SchemaProperty(title = "Max file size (bytes)", name = "f.maxSizeBytes", defaultValueSupplier = MaxBytesDefaultValueSupplier.class,
      description = "Files larger than this are skipped; -1 for no limit.")
  @IntegerProperty(minimum = -1)
  private Integer maxSizeBytes;

  /**
   * A minimum of 0 and a default of 0 mean that, by default, no file is skipped for being too
   * small.
   */
  @SchemaProperty(title = "Min file size (bytes)", name = "f.minSizeBytes", defaultValue = "0",
      description = "Files smaller than this are skipped.")
  @IntegerProperty(minimum = 0)
  private Integer minSizeBytes;

  /**
   * Defaults to "true", so file metadata is indexed unless the setting is turned off.
   */
  @SchemaProperty(title = "Add file metadata", name = "f.addFileMetadata", defaultValue = "true",
      description = "Index the files' metadata: last-modified date, length, owner, group, permissions and parent.")
  private Boolean addFileMetadata;
}
