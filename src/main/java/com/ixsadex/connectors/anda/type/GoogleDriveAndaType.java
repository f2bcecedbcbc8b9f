package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.GoogleDriveFS;

import java.util.List;
import java.util.Map;

/**
 * The Google Drive data source type, with the settings of {@link GoogleDriveConfig}: a crawl of the
 * folders that its start links name (Drive folder ids, the root folder when none) through
 * {@link GoogleDriveFS}, trimmed by the user's groups (GoogleDriveSecurityFilter) and reset by
 * GoogleDriveConnector.
 */
public class GoogleDriveAndaType extends FSAndaType {

  public GoogleDriveAndaType() {
    // The category, description and title come from GoogleDriveConfig, so the type and its schema
    // share them.
    super(GoogleDriveConfig.CATEGORY, GoogleDriveConfig.TYPE_DESCRIPTION, GoogleDriveConfig.TITLE);
  }

  @Override
  public Class<? extends FS> getFSClass() {
    return GoogleDriveFS.class;
  }

  @Override
  public String[] getFSProperties() {
    // Each name reaches the fetcher with FS_PREFIX added. A GoogleDriveConfig setting left out of
    // this list is never passed to GoogleDriveFS.
    return new String[] {GoogleDriveConfig.CLIENT_ID_PROP, GoogleDriveConfig.CLIENT_SECRET_PROP,
        GoogleDriveConfig.REFRESH_TOKEN_PROP, GoogleDriveConfig.SERVICE_ACCOUNT_ID_PROP,
        GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PROP, GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD_PROP,
        GoogleDriveConfig.SERVICE_ACCOUNT_EMAIL_PROP, GoogleDriveConfig.EXTRA_FILE_FIELDS_TO_INDEX_PROP,
        GoogleDriveConfig.MIME_TYPE_INCLUDES_PROP, GoogleDriveConfig.MIME_TYPE_EXCLUDES_PROP,
        GoogleDriveConfig.ADDITIONAL_ITEM_FILTERS_PROP, GoogleDriveConfig.INCLUDE_TRASH_PROP,
        GoogleDriveConfig.CONNECT_TIMEOUT_PROP, GoogleDriveConfig.READ_TIMEOUT_PROP, GoogleDriveConfig.BATCH_PAGE_SIZE_PROP};
  }

  /**
   * Drive file ids are no URLs: no scheme, host or tree rule applies to them.
   */
  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    return Map.of("restrictToTree", false, "legalURISchemes", new String[] {"*"}, "fetchDelayMSPerHost", false);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<ValidationError> validate(DataSource ds) {
    // This is an unchecked cast. A stored value that is not a List fails here with
    // ClassCastException, and the list elements are not type-checked.
    List<String> startLinks = (List<String>) ds.getProperty("startLinks");
    if (null == startLinks || startLinks.isEmpty()) {
      // The default is written into the data source before base validation, so the root folder is
      // validated and kept. List.of makes the stored list immutable.
      ds.setProperty("startLinks", List.of(GoogleDriveFS.ROOT));
    }
    return super.validate(ds);
  }

  @Override
  public ObjectType getSchema() {
    // The schema is generated from GoogleDriveConfig's annotations, separately from
    // getFSProperties. A new setting has to be added in both places.
    return SchemaGenerator.processObject(GoogleDriveConfig.class);
  }
}
