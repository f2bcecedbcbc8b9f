package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.fs.FSFetcher;

/**
 * The Google Drive data source type, with the settings of {@link GoogleDriveConfig}. The tree holds
 * no Drive file system, so its data sources are kept, reset and trimmed by the user's groups
 * (GoogleDriveConnector, GoogleDriveSecurityFilter) but not crawled: the file system fetcher that
 * its "f.fs." settings are written for has no file system to open, and saving a data source needs
 * "verify_access" false.
 */
public class GoogleDriveAndaType extends AndaType {

  public GoogleDriveAndaType() {
    super(GoogleDriveConfig.CATEGORY, GoogleDriveConfig.TYPE_DESCRIPTION, GoogleDriveConfig.TITLE);
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return FSFetcher.class;
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(GoogleDriveConfig.class);
  }
}
