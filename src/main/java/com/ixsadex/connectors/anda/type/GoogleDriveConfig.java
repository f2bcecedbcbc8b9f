/*
 * Declares the configuration schema for the Google Drive connector. String constants give each
 * property's key, UI title, description and default. Annotations on the nested Properties class
 * turn those constants into schema entries whose names are "f.fs." followed by the key. The
 * security filter and the connector read the same keys with the same prefix, and the security
 * filter also uses the ACL field names defined here. Class-level and nested overrides set defaults
 * for type_description, category, refreshAll and batch incremental crawling, and property groups
 * arrange the fields into UI sections.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.anda.GoogleDriveSecurityTrimmingProps;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.anda.config.AndaFsProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

/**
 * The schema type, title and description come from the constants below. The overrides supply
 * defaults for the inherited category and type_description fields instead of declaring new ones.
 */
@Annotations.Schema(
    type = GoogleDriveConfig.TYPE,
    title = GoogleDriveConfig.TITLE,
    description = GoogleDriveConfig.DESCRIPTION
)
@Annotations.SchemaPropertyOverrides(values = {@Annotations.SchemaPropertyOverride(field= "category", defaultValue=GoogleDriveConfig.CATEGORY),
    @Annotations.SchemaPropertyOverride(field= "type_description", defaultValue=GoogleDriveConfig.TYPE_DESCRIPTION)
})
public class GoogleDriveConfig extends BaseConfig {

  // TYPE is the schema type identifier that the Schema annotation above registers.
  public static final String TYPE = "googledrive-connector";
  public static final String CATEGORY = "Filesystem";
  public static final String TITLE = "Google Drive";
  public static final String DESCRIPTION = "GoogleDrive.com file storage";
  public static final String TYPE_DESCRIPTION = "Connector for Google Drive file storage. To use this connector, you " +
      "must first register an application with access to the Drive API via the Google Developer Console at " +
      "http://console.developers.google.com/project.";
  // These are the indexed fields that GoogleDriveSecurityFilter builds its clauses on: one clause
  // per user, per domain and per group. Renaming one changes which documents a trimmed query can
  // match.
  public static final String GOOGLE_DRIVE_ACL_GROUP = "acl_group_ss";
  public static final String GOOGLE_DRIVE_ACL_USER = "acl_user_ss";
  public static final String GOOGLE_DRIVE_ACL_DOMAIN = "acl_domain_ss";
  // Each *_PROP value is only a key suffix. Both the schema declarations below and the lookups in
  // GoogleDriveSecurityFilter and GoogleDriveConnector prepend "f.fs.", so clientID is stored and
  // read as f.fs.clientID.
  public static final String CLIENT_ID_PROP = "clientID";
  public static final String CLIENT_ID_TITLE = "Google Drive OAuth Client ID";
  public static final String CLIENT_ID_DESC = "Google OAuth Client ID for a registered application with access to the Drive API.";
  public static final String CLIENT_SECRET_PROP = "clientSecret";
  public static final String CLIENT_SECRET_TITLE = "Google Drive OAuth Client Secret";
  public static final String CLIENT_SECRET_DESC = "Google OAuth Client Secret for the registered application.";
  public static final String REFRESH_TOKEN_PROP = "refreshToken";
  public static final String REFRESH_TOKEN_TITLE = "Google Drive OAuth Refresh Token";
  public static final String REFRESH_TOKEN_DESC = "OAuth Refresh Token to allow re-authorization of the connector to the Drive API.";

  // Together with the email, key file, key password and OAuth values, these service-account
  // settings are passed to GoogleDriveUtil.getGoogleCredentials when group filtering is enabled.
  public static final String SERVICE_ACCOUNT_ID_PROP = "serviceAccountId";
  public static final String SERVICE_ACCOUNT_ID_TITLE = "Service Account ID";
  public static final String SERVICE_ACCOUNT_ID_DESC = "For Service Account configuration - specifies the Service Account ID to use to connect Fusion to Google Drive.";
  public static final String SERVICE_ACCOUNT_ID_DEFAULT = "";

  public static final String SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PROP = "serviceAccountPrivateKeyFile";
  public static final String SERVICE_ACCOUNT_PRIVATE_KEY_FILE_TITLE = "Service Account P12 Private Key File";
  public static final String SERVICE_ACCOUNT_PRIVATE_KEY_FILE_DESC = "For Service Account configuration - specifies the private key file in P12 private key format.";
  public static final String SERVICE_ACCOUNT_PRIVATE_KEY_FILE_DEFAULT = "";

  public static final String SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD_PROP = "serviceAccountPrivateKeyFilePassword";
  public static final String SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD_TITLE = "Service Account P12 Private Key Password.";
  public static final String SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD_DESC = "For Service Account configuration - specifies the private key file in P12 private key format.";
  public static final String SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD_DEFAULT = "";

  public static final String SERVICE_ACCOUNT_EMAIL_PROP = "serviceAccountEmail";
  public static final String SERVICE_ACCOUNT_EMAIL_TITLE = "Service Account Email";
  public static final String SERVICE_ACCOUNT_EMAIL_DESC = "For Service Account configuration only - NOTE: Required only when 'Apply Group Security Filtering' is checked. This service account email must be assigned to your Google project as a Service Actor in the console. It must have ability to list groups for a user, list users, and read google drive content.";

  // Extra field names are given as a string property; only top-level field names are accepted, as
  // the description explains.
  public static final String EXTRA_FILE_FIELDS_TO_INDEX_PROP = "extraFileFieldsToIndex";
  public static final String EXTRA_FILE_FIELDS_TO_INDEX_TITLE = "Extra File fields to index";
  public static final String EXTRA_FILE_FIELDS_TO_INDEX_DESC = "Google Drive by default will only index \"id,createdTime,modifiedTime,size,name,description,mimeType,owners,permissions,webContentLink,webViewLink,fileExtension,trashed,parents\". You can specify additional fields to index here. Note: You can only specify top level fields. Such as \"capabilities\". Specifying sub fields like \"capabilities(canAddChildren,canRename)\" will result in an error.";

  // These two keys use snake_case, unlike the others, so their schema names become
  // f.fs.mime_type_includes and f.fs.mime_type_excludes.
  public static final String MIME_TYPE_INCLUDES_PROP = "mime_type_includes";
  public static final String MIME_TYPE_INCLUDES_TITLE = "Mime Type Includes";
  public static final String MIME_TYPE_INCLUDES_DESC = "A comma-separated list of the Mime types to include in this crawl. Includes supercede excludes.";

  public static final String MIME_TYPE_EXCLUDES_PROP = "mime_type_excludes";
  public static final String MIME_TYPE_EXCLUDES_TITLE = "Mime Type Excludes";
  public static final String MIME_TYPE_EXCLUDES_DESC = "A comma-separated list of the Mime types to exclude from this crawl. NOTE: This is only used if the \"Mime Type Includes\" field is empty.";

  public static final String ADDITIONAL_ITEM_FILTERS_PROP = "additional_item_filters";
  public static final String ADDITIONAL_ITEM_FILTERS_TITLE = "Additional Item Filters";
  public static final String ADDITIONAL_ITEM_FILTERS_DESC = "In https://developers.google.com/drive/v3/web/search-parameters#fn4 there are additional search parameters you can add to filter the files returned by google to be indexed. Example: modifiedTime > '2012-06-04T12:00:00'";

  public static final String INCLUDE_TRASH_PROP = "indexTrash";
  public static final String INCLUDE_TRASH_TITLE = "Index trash";
  public static final String INCLUDE_TRASH_DESC = "Set to true to index files in users Trash folders";

  // The timeout defaults are strings because the annotation defaultValue takes a string; "20000"
  // ms is 20 seconds.
  public static final String CONNECT_TIMEOUT_PROP = "connectTimeout";
  public static final String CONNECT_TIMEOUT_TITLE = "Google Drive Connect timeout (ms)";
  public static final String CONNECT_TIMEOUT_DESC = "Determines how long, in milliseconds, a request to the Google Drive API is allowed to take to connect prior to timing out";
  public static final String CONNECT_TIMEOUT_DEF = "20000";

  public static final String READ_TIMEOUT_PROP = "readTimeout";
  public static final String READ_TIMEOUT_TITLE = "Google Drive read timeout (ms)";
  public static final String READ_TIMEOUT_DESC = "Determines how long, in milliseconds, a request to the Google Drive API is allowed to attempt to read content prior to timing out";
  public static final String READ_TIMEOUT_DEF = "20000";

  public static final String BATCH_PAGE_SIZE_PROP = "batchPageSize";
  public static final String BATCH_PAGE_SIZE_TITLE = "Incremental crawling batch page size";
  public static final String BATCH_PAGE_SIZE_DESC = "Incremental crawling batch page size";
  // The int form of the page size is used as the IntegerProperty maximum and the string form as
  // the default, so the two must stay equal; the accepted range is 1 to 100.
  public static final int BATCH_PAGE_SIZE_DEF_INT = 100;
  public static final String BATCH_PAGE_SIZE_DEF = "100";

  // GoogleDriveConnector.reset reads f.fs.RecrawlCollectionName to choose the collection it
  // purges. The default is system_google_drive_recrawl.
  public static final String RECRAWL_COLLECTION_PROP = "RecrawlCollectionName";
  public static final String RECRAWL_COLLECTION_TITLE = "Incremental crawling collection name";
  public static final String RECRAWL_COLLECTION_DEFAULT = "system_google_drive_recrawl";
  public static final String RECRAWL_COLLECTION_DESC = "The collection name for incremental crawling";


  // Returns the bound Properties instance as it is held in the field.
  @Override
  public Properties getProperties() {
    return properties;
  }

  // Both fields take their schema definition from CommonSchemaPropertyMetadata instead of
  // declaring it here.
  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private String parserId;

  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private Properties properties;

  // Groups affect only the UI layout. Each entry names schema properties, inherited or declared
  // below, to place in that section.
  @Annotations.SchemaPropertyGroups({
      // define property groups for Google Drive to customize the layout in the UI
      @Annotations.SchemaPropertyGroup(
          label = "Security Trimming",
          properties = {"enable_security_trimming"}
      ),
      @Annotations.SchemaPropertyGroup(
          label = "Limit Documents",
          properties = {
              "depth",
              "maxItems",
              "delete",
              "deleteErrorsAfter",
              INCLUDE_TRASH_PROP
          }
      ),
      @Annotations.SchemaPropertyGroup(
          label = "Crawl Performance",
          properties = {
              "chunkSize",
              "fetchThreads",
              "fetchDelayMS",
              "emitThreads",
              "retryEmit",
              "failFastOnStartLinkFailure",
              CONNECT_TIMEOUT_PROP,
              READ_TIMEOUT_PROP,
              "parserRetryCount"
          }
      ),
      @Annotations.SchemaPropertyGroup(
          label = "Dedupe",
          properties = {
              "dedupe",
              "dedupeSaveSignature",
              "dedupeField",
              "dedupeScript"
          }
      ),
      @Annotations.SchemaPropertyGroup(
          label = "Recrawl Rules",
          properties = {
              "refreshAll",
              "batch_incremental_crawling",
              "refreshStartLinks",
              "refreshErrors",
              "refreshOlderThan",
              "refreshIDPrefixes",
              "refreshIDRegexes",
              "refreshScript",
              "forceRefresh",
              "forceRefreshClearSignatures"
          }
      ),
      @Annotations.SchemaPropertyGroup(
          label = "Crawl History",
          properties = {
              "retainOutlinks",
              "aliasExpiration",
              "crawlDBType",
              "commitAfterItems",
              "indexCrawlDBToSolr"
          }
      ),
      @Annotations.SchemaPropertyGroup(
          label = "Field Mapping",
          properties = {
              "initial_mapping"
          }
      )
  })
  @Annotations.SchemaPropertyOverrides(values = {
   @Annotations.SchemaPropertyOverride(field = "refreshAll", defaultValue = "false"),
   @Annotations.SchemaPropertyOverride(field = "batch_incremental_crawling", defaultValue = "true"),
   @Annotations.SchemaPropertyOverride(field = "enable_security_trimming", required = true)
  })
  private static class Properties extends AndaFsProps {
    // The class-level override marks enable_security_trimming as required. The security filter
    // reads that key as a map, taking f.fs.defaultDomain and f.fs.applyGroupSecurityFiltering from
    // it.
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private GoogleDriveSecurityTrimmingProps enableSecurityTrimming;
    // These fields, like diagnosticMode and enabledBatchIncrementalCrawling below, reuse
    // definitions from AndaCommonProps so that the definitions stay shared with other connectors.
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean retainOutlinks;
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Integer aliasExpiration;
    // The client ID, secret and refresh token are the OAuth credentials that the security filter
    // passes to the credential builder along with the service-account fields.
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.CLIENT_ID_TITLE,
        name = "f.fs." + GoogleDriveConfig.CLIENT_ID_PROP,
        description = GoogleDriveConfig.CLIENT_ID_DESC
    )
    private String clientID;
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.CLIENT_SECRET_TITLE,
        name = "f.fs." + GoogleDriveConfig.CLIENT_SECRET_PROP,
        description = GoogleDriveConfig.CLIENT_SECRET_DESC
    )
    private String clientSecret;
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.REFRESH_TOKEN_TITLE,
        name = "f.fs." + GoogleDriveConfig.REFRESH_TOKEN_PROP,
        description = GoogleDriveConfig.REFRESH_TOKEN_DESC
    )
    private String refreshToken;
    // The service-account ID, key file and key password are read together as one credential set
    // under their f.fs. names.
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.SERVICE_ACCOUNT_ID_TITLE,
        name = "f.fs." + GoogleDriveConfig.SERVICE_ACCOUNT_ID_PROP,
        description = GoogleDriveConfig.SERVICE_ACCOUNT_ID_DESC
    )
    private String serviceAccountId;
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_TITLE,
        name = "f.fs." + GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PROP,
        description = GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_DESC
    )
    private String serviceAccountPrivateKeyFile;
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD_TITLE,
        name = "f.fs." + GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD_PROP,
        description = GoogleDriveConfig.SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD_DESC
    )
    private String serviceAccountPrivateKeyFilePassword;
    // The email is the account used for the group lookups, which the description says need
    // permission to list groups for a user.
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.SERVICE_ACCOUNT_EMAIL_TITLE,
        name = "f.fs." + GoogleDriveConfig.SERVICE_ACCOUNT_EMAIL_PROP,
        description = GoogleDriveConfig.SERVICE_ACCOUNT_EMAIL_DESC
    )
    private String serviceAccountEmail;
    // The value is a single string of top-level field names; sub-field selections are not
    // accepted.
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.EXTRA_FILE_FIELDS_TO_INDEX_TITLE,
        name = "f.fs." + GoogleDriveConfig.EXTRA_FILE_FIELDS_TO_INDEX_PROP,
        description = GoogleDriveConfig.EXTRA_FILE_FIELDS_TO_INDEX_DESC
    )
    private String extraFileFieldsToIndex;
    // Includes take precedence; the excludes list is used only when includes is empty.
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.MIME_TYPE_INCLUDES_TITLE,
        name = "f.fs." + GoogleDriveConfig.MIME_TYPE_INCLUDES_PROP,
        description = GoogleDriveConfig.MIME_TYPE_INCLUDES_DESC
    )
    private String mimeTypeIncludes;
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.MIME_TYPE_EXCLUDES_TITLE,
        name = "f.fs." + GoogleDriveConfig.MIME_TYPE_EXCLUDES_PROP,
        description = GoogleDriveConfig.MIME_TYPE_EXCLUDES_DESC
    )
    private String mimeTypeExcludes;
    // The value is a raw filter expression in the form the description shows, held as a plain
    // string.
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.ADDITIONAL_ITEM_FILTERS_TITLE,
        name = "f.fs." + GoogleDriveConfig.ADDITIONAL_ITEM_FILTERS_PROP,
        description = GoogleDriveConfig.ADDITIONAL_ITEM_FILTERS_DESC
    )
    private String additionalItemFilters;
    // The schema name comes from the annotation, not the Java field name, so this field is stored
    // as f.fs.indexTrash; it defaults to false.
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.INCLUDE_TRASH_TITLE,
        name = "f.fs." + GoogleDriveConfig.INCLUDE_TRASH_PROP,
        description = GoogleDriveConfig.INCLUDE_TRASH_DESC,
        defaultValue = "false"
    )
    private Boolean includeTrash;
    // The connect and read timeouts are Integer fields with string defaults of 20000 ms, read
    // under f.fs.connectTimeout and f.fs.readTimeout.
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.CONNECT_TIMEOUT_TITLE,
        name = "f.fs." + GoogleDriveConfig.CONNECT_TIMEOUT_PROP,
        description = GoogleDriveConfig.CONNECT_TIMEOUT_DESC,
        defaultValue = GoogleDriveConfig.CONNECT_TIMEOUT_DEF
    )
    private Integer connectTimeout;
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.READ_TIMEOUT_TITLE,
        name = "f.fs." + GoogleDriveConfig.READ_TIMEOUT_PROP,
        description = GoogleDriveConfig.READ_TIMEOUT_DESC,
        defaultValue = GoogleDriveConfig.READ_TIMEOUT_DEF
    )
    private Integer readTimeout;
    // The page size is bounded to 1..100 by the IntegerProperty, with 100 as both the default and
    // the maximum. The "advanced" hint marks it as an advanced setting.
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.BATCH_PAGE_SIZE_TITLE,
        name = "f.fs." + GoogleDriveConfig.BATCH_PAGE_SIZE_PROP,
        description = GoogleDriveConfig.BATCH_PAGE_SIZE_DESC,
        defaultValue = GoogleDriveConfig.BATCH_PAGE_SIZE_DEF,
        hints = "advanced"
    )
    @Annotations.IntegerProperty(
        maximum = GoogleDriveConfig.BATCH_PAGE_SIZE_DEF_INT,
        minimum = 1
    )
    private Integer batchPageSize;
    // This is the setting that GoogleDriveConnector.reset reads, as f.fs.RecrawlCollectionName, to
    // find the collection it deletes from.
    @Annotations.SchemaProperty(
        title = GoogleDriveConfig.RECRAWL_COLLECTION_TITLE,
        name = "f.fs." + GoogleDriveConfig.RECRAWL_COLLECTION_PROP,
        description = GoogleDriveConfig.RECRAWL_COLLECTION_DESC,
        defaultValue = GoogleDriveConfig.RECRAWL_COLLECTION_DEFAULT
    )
    private String recrawlCollectionName;
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean diagnosticMode;
    @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean enabledBatchIncrementalCrawling;

    // The initial field mapping reuses a shared definition; the Field Mapping group above lists it
    // as initial_mapping.
    @Annotations.SchemaPropertyRef(
        clazz = GoogleDriveCommonProps.class
    )
    private FieldMappingConfig initialFieldMapping;

    // This name has no f.fs. prefix and appears under the same name in the Crawl Performance
    // group. Because exclusiveMaximum is true, 5 itself is rejected, so the accepted values are 0
    // to 4; the default is 0.
    @Annotations.SchemaProperty(
        name = "parserRetryCount",
        description = "The maximum number of times the configured parser will try getting content before giving up",
        title = "Max Parser Retries",
        defaultValue = "0"
    )
    @Annotations.IntegerProperty(
        exclusiveMaximum = true,
        minimum = 0,
        maximum = 5
    )
    private Integer parserRetryCount;
  }
}
