/*
 * Declares the CMIS connection settings shared by CMIS-based config classes. Each setting pairs a
 * public key constant with a private annotated field from which the schema property is generated.
 * Schema names prefix the key with f., so code reading the datasource must ask for "f." plus the
 * constant, as AlfrescoSecurityFilter and AlfrescoAndaType do.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.anda.config.AndaBaseProps;

/**
 * startLinks is made optional, hidden and defaulted to "|", the same value that CMISAndaType puts
 * in its static properties.
 */
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(field = "startLinks", required = false, defaultValueArray = "|", hints = "hidden")
})
public class CMISBaseProps extends AndaBaseProps {

  //CMIS URL
  public static final String CMIS_CONNECTION_URL = "cmis_repo_url";
  public static final String CMIS_REPO_URL_TITLE = "CMIS Connection URL";
  public static final String CMIS_REPO_URL_DESC = "The AtomPub connection URL, e.g., 'http://[host]:[port]/alfresco/api/-default-/public/cmis/versions/1.1/atom'.";
  // An empty default URL is not caught by AlfrescoAndaType.validate, because an empty string
  // parses as a valid URI.
  public static final String CMIS_REPO_URL_DEFAULT = "";
  @Annotations.SchemaProperty(name = "f." + CMIS_CONNECTION_URL, title = CMIS_REPO_URL_TITLE, description = CMIS_REPO_URL_DESC, defaultValue = CMIS_REPO_URL_DEFAULT)
  private String cmisRepoURL;

  public static final String CMIS_USERNAME_PROP = "cmis_username";
  public static final String CMIS_USERNAME_TITLE = "Username";
  public static final String CMIS_USERNAME_DEFAULT = "";
  @Annotations.SchemaProperty(name = "f." + CMIS_USERNAME_PROP, title = CMIS_USERNAME_TITLE, defaultValue = CMIS_USERNAME_DEFAULT)
  private String cmisUsername;

  public static final String CMIS_PASSWORD_PROP = "cmis_password";
  public static final String CMIS_PASSWORD_TITLE = "Password";
  public static final String CMIS_PASSWORD_DEFAULT = "";
  // AlfrescoSecurityFilter sends this password together with the username as HTTP basic
  // authentication when it looks up a user's groups.
  @Annotations.SchemaProperty(name = "f." + CMIS_PASSWORD_PROP, title = CMIS_PASSWORD_TITLE, defaultValue = CMIS_PASSWORD_DEFAULT, hints = "secret")
  private String cmisPassword;

  public static final String CMIS_SESSION_CACHE_SIZE_PROP = "cmis_session_cache_size";
  public static final String CMIS_SESSION_CACHE_SIZE_TITLE = "Session Cache Size";
  public static final String CMIS_SESSION_CACHE_SIZE_DESC = "The maximum number of session connections to the repository to cache. Default is 5.";
  public static final String CMIS_SESSION_CACHE_SIZE_DEFAULT = "5";
  @Annotations.SchemaProperty(name = "f." + CMIS_SESSION_CACHE_SIZE_PROP, title = CMIS_SESSION_CACHE_SIZE_TITLE, description = CMIS_SESSION_CACHE_SIZE_DESC, defaultValue = CMIS_SESSION_CACHE_SIZE_DEFAULT, hints = "advanced")
  private Integer cmisSessionCacheSize;

  //Max document size
  public static final String CMIS_MAX_SIZE_BYTES_PROP = "maxSizeBytes";
  public static final String CMIS_MAX_SIZE_BYTES_DESC = "The maximum size, in bytes, of a document to crawl.";
  // 4194304 is 4 × 1024 × 1024 bytes, which is 4 MiB.
  public static final String CMIS_MAX_SIZE_BYTES_DEFAULT = "4194304";
  public static final String CMIS_MAX_SIZE_BYTES_TITLE = "Max file size (bytes)";
  @Annotations.SchemaProperty(name = "f." + CMIS_MAX_SIZE_BYTES_PROP, title = CMIS_MAX_SIZE_BYTES_TITLE, description = CMIS_MAX_SIZE_BYTES_DESC, defaultValue = CMIS_MAX_SIZE_BYTES_DEFAULT)
  private Integer cmisMaxSizeBytes;

  // With a minimum of 0 and an exclusive maximum of 99, accepted values run from 0 to 98
  // inclusive, and the default sits at the lowest allowed value.
  @Annotations.SchemaProperty(
      name = "parserRetryCount",
      description = "The maximum number of times the configured parser will try getting content before giving up",
      title = "Max Parser Retries",
      defaultValue = "0"
  )
  @Annotations.IntegerProperty(minimum = 0, maximum = 99L, exclusiveMaximum = true)
  private Integer parserRetryCount;
}
