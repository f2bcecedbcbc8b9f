/*
 * Declares the Dropbox connector's configuration schema: SchemaGenerator reads the annotations on
 * this class when DropboxAndaType.getSchema runs, and the string constants feed both these
 * annotations and the connector type's constructor. The nested Properties class holds the crawl
 * settings, arranged into labelled groups, plus three Dropbox-specific fields whose schema names
 * put "f.fs." before the bare keys. Fields marked SchemaPropertyRef declare no metadata of their
 * own here and name another class instead.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.anda.config.AndaFsProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

import lombok.NoArgsConstructor;

/**
 * Type, title and description come from the constants below, and the overrides give the category
 * and type_description fields defaults equal to CATEGORY and DESCRIPTION.
 */
@Schema(
    type = DropboxConfig.TYPE,
    title = DropboxConfig.TITLE,
    description = DropboxConfig.DESCRIPTION)
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(field = "category", defaultValue = DropboxConfig.CATEGORY),
    @SchemaPropertyOverride(field = "type_description", defaultValue = DropboxConfig.DESCRIPTION)
})
public class DropboxConfig extends BaseConfig {

  public static final String TYPE = "dropbox-connector";
  public static final String DESCRIPTION = "Connector for Dropbox file storage. To use this connector, you must first register an application with access to the Dropbox API via http://www.dropbox.com/developers.";
  public static final String TITLE = "Dropbox";
  public static final String CATEGORY = "Filesystem";

  // Each PROP constant is the bare key: the schema field is named "f.fs." plus this value, while
  // DropboxAndaType.getFSProperties and DropBoxDbxFS.init use the bare key, so changing one
  // constant changes both sides together.
  public static final String OAUTH_ACCESS_TOKEN_PROP = "oAuthAccessToken";
  public static final String OAUTH_ACCESS_TOKEN_TITLE = "Dropbox OAuth Access Token";
  public static final String OAUTH_ACCESS_TOKEN_DESC = "Dropbox OAuth Token for the registered application.";

  // The key is snake_case even though the field below is connectTimeout; the schema name comes
  // from this constant, not from the Java field name.
  public static final String CONNECT_TIMEOUT_PROP = "connect_timeout";
  public static final String CONNECT_TIMEOUT_TITLE = "Connect timeout";
  public static final String CONNECT_TIMEOUT_DESC = "The connection timeout is the timeout in making the initial connection; i.e. completing the TCP connection handshake.";

  public static final String READ_TIMEOUT_PROP = "read_timeout";
  public static final String READ_TIMEOUT_TITLE = "Read timeout";
  public static final String READ_TIMEOUT_DESC = "The read timeout is the timeout on waiting to read data. Specifically, if the server fails to send a byte <timeout> seconds after the last byte, a read timeout error will be raised.";

  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private String parserId;

  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private Properties properties;

  @Override
  public Properties getProperties() {
    return properties;
  }

  // Groups refer to properties by name string, so renaming a field means editing these lists; many
  // names here, such as depth or chunkSize, are not declared in this class, and the three Dropbox
  // fields below appear in no group.
  @SchemaPropertyGroups(value = {
        @SchemaPropertyGroup(
                label = "Limit Documents",
                properties = {
                        "restrictToTree",
                        "depth",
                        "maxItems",
                        "includeExtensions",
                        "includeRegexes",
                        "excludeExtensions",
                        "excludeRegexes",
                        "delete",
                        "deleteErrorsAfter"
                }
        ),
        @SchemaPropertyGroup(
                label = "Crawl Performance",
                properties = {
                        "chunkSize",
                        "fetchThreads",
                        "fetchDelayMS",
                        "emitThreads",
                        "retryEmit",
                        "failFastOnStartLinkFailure"
                }
        ),
        @SchemaPropertyGroup(
                label = "Dedupe",
                properties = {
                        "dedupe",
                        "dedupeSaveSignature",
                        "dedupeField",
                        "dedupeScript"
                }
        ),
        @SchemaPropertyGroup(
                label = "Recrawl Rules",
                properties = {
                        "refreshAll",
                        "refreshStartLinks",
                        "refreshErrors",
                        "refreshOlderThan",
                        "refreshIDPrefixes",
                        "refreshIDRegexes",
                        "refreshScript",
                        "forceRefresh"
                }
        ),
        @SchemaPropertyGroup(
                label = "Crawl History",
                properties = {
                        "retainOutlinks",
                        "aliasExpiration",
                        "crawlDBType",
                        "indexCrawlDBToSolr",
                        "reevaluateCrawlDBOnStart"
                }
        ),
        @SchemaPropertyGroup(
                label = "Field Mapping",
                properties = {
                        "initial_mapping"
                }
        ),
  })
  @NoArgsConstructor
  private static class Properties extends AndaFsProps {
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Integer aliasExpiration;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> excludeExtensions;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> excludeRegexes;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> includeExtensions;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> includeRegexes;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean reevaluateCrawlDBOnStart;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTree;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean retainOutlinks;

    // Required and hinted as a secret; its schema name is "f.fs.oAuthAccessToken", and
    // DropBoxDbxFS passes the value straight to DbxClient as the access token.
    @SchemaProperty(
        title = OAUTH_ACCESS_TOKEN_TITLE,
        name = "f.fs." + OAUTH_ACCESS_TOKEN_PROP,
        description = OAUTH_ACCESS_TOKEN_DESC,
        required = true,
        hints = {"secret"})
    private String oAuthAccessToken;

    // The default "60000" is in milliseconds, the unit HttpsURLConnection.setConnectTimeout takes,
    // and it equals the fallback DropBoxDbxFS.init uses when the key is absent, so 60000 means one
    // minute.
    @SchemaProperty(
        title = CONNECT_TIMEOUT_TITLE,
        name = "f.fs." + CONNECT_TIMEOUT_PROP,
        description = CONNECT_TIMEOUT_DESC,
        defaultValue = "60000")
    private Integer connectTimeout;

    // Same millisecond default as the connect timeout; through setReadTimeout it bounds each wait
    // between received bytes, not the whole download.
    @SchemaProperty(
        title = READ_TIMEOUT_TITLE,
        name = "f.fs." + READ_TIMEOUT_PROP,
        description = READ_TIMEOUT_DESC,
        defaultValue = "60000")
    private Integer readTimeout;

    // Like the fields at the top, these name AndaCommonProps as their reference class and sit
    // outside the groups above.
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private String rewriteLinkScript;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean diagnosticMode;
  }
}
