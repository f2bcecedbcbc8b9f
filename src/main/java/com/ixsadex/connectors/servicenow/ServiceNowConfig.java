/*
 * Describes the ServiceNow connector's configuration form through schema annotations, so the
 * fields a user fills in are declared here rather than built in code. Each setting has public
 * string constants for its stored key, title, description and sometimes a default. The annotations
 * on the nested properties class refer to those constants, so each key and label is defined in one
 * place. The outer class exposes the nested properties object through getProperties, and a group
 * annotation sorts some of its fields into labelled sections. Required flags, minimum lengths and
 * the batch size range are declared as schema limits, not checked in code here.
 */
package com.ixsadex.connectors.servicenow;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * Config class for ServiceNow connector
 */
@Annotations.Schema(
    type = ServiceNowConfig.TYPE,
    title = ServiceNowConfig.TITLE,
    description = ServiceNowConfig.DESCRIPTION
)
@Annotations.SchemaPropertyOverrides(values = {
  @Annotations.SchemaPropertyOverride(field = "category", defaultValue = "Repository"),
  @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = ServiceNowConfig.DESCRIPTION)
})
public class ServiceNowConfig extends BaseConfig {

  // Schema type identifier of the connector; the class-level annotations read TYPE, TITLE and
  // DESCRIPTION, and DESCRIPTION also fills the type_description default, so an edit here changes
  // both.
  public static final String TYPE = "servicenow-connector";
  public static final String TITLE = "ServiceNow";
  public static final String DESCRIPTION = "Connects to a ServiceNow web service. This requires that OAuth has been enabled for the ServiceNow instance.";

  // The bare constant is the key under which a saved configuration holds the setting, so changing
  // its value leaves values stored under the old key unread; the _TITLE and _DESC companions only
  // feed the form.
  public static final String SERVICENOW_INSTANCE_URL = "servicenow_instance_url";
  public static final String SERVICENOW_INSTANCE_URL_TITLE = "ServiceNow Instance URL";
  public static final String SERVICENOW_INSTANCE_URL_DESC = "The ServiceNow instance address.";

  public static final String SERVICENOW_USERNAME = "servicenow_username";
  public static final String SERVICENOW_USERNAME_TITLE = "ServiceNow username";
  public static final String SERVICENOW_USERNAME_DESC = "A user with access to all of the tables configured below. This user should " +
                                                        "also have access to related tables, as appropriate, in order to retrieve content " +
                                                        "referenced in other tables.";

  public static final String SERVICENOW_PASSWORD = "servicenow_password";
  public static final String SERVICENOW_PASSWORD_TITLE = "ServiceNow password";
  public static final String SERVICENOW_PASSWORD_DESC = "Password to access the ServiceNow instance.";

  // The client id and secret, like the username and password, are all declared required below, so
  // the schema asks for all four credentials.
  public static final String OAUTH_APPLICATION_CLIENT_ID = "oauth_application_client_id";
  public static final String OAUTH_APPLICATION_CLIENT_ID_TITLE = "OAuth application Client Id";
  public static final String OAUTH_APPLICATION_CLIENT_ID_DESC = "OAuth application Client ID. This ID is created after registering the " +
                                                                "OAuth endpoint for the ServiceNow instance.";

  public static final String OAUTH_APPLICATION_CLIENT_SECRET = "oauth_application_client_secret";
  public static final String OAUTH_APPLICATION_CLIENT_SECRET_TITLE = "OAuth application Client Secret";
  public static final String OAUTH_APPLICATION_CLIENT_SECRET_DESC = "OAuth application Client Secret. This key is created after registering the " +
                                                                    "OAuth endpoint for the ServiceNow instance.";

  public static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";
  public static final String ENABLE_SECURITY_TRIMMING_TITLE = "Enable Security Trimming";
  public static final String ENABLE_SECURITY_TRIMMING_DESC = "Security trimming restricts query results to records the user is allowed to access " +
                                                             "by indexing user access information with other document metadata. Enable this " +
                                                             "option to index user access metadata.";
  // Defaults are written as strings because defaultValue is a String attribute, even for boolean
  // and integer properties.
  public static final String ENABLE_SECURITY_TRIMMING_DEFAULT = "false";

  public static final String TABLES_TO_CRAWL = "tables_to_crawl";
  public static final String TABLES_TO_CRAWL_TITLE = "ServiceNow tables to crawl";
  public static final String TABLES_TO_CRAWL_DESC = "ServiceNow tables to fetch content from. At least one table name should be entered";

  public static final String EXCLUDE_FIELD_NAME_VALUE = "exclude_field_name_value";
  public static final String EXCLUDE_FIELD_NAME_VALUE_TITLE = "Exclude records by field values";
  public static final String EXCLUDE_FIELD_NAME_VALUE_DESC = "Records can be excluded based on values of specific fields. Enter exclusions in "
                                                             + "the format fieldName=fieldValue, e.g., workflow_state=review.";

  // This key is plain batch_size, without the servicenow_ prefix the other connector keys use, and
  // saved configurations depend on this exact string.
  public static final String SERVICENOW_BATCH_SIZE = "batch_size";
  public static final String SERVICENOW_BATCH_SIZE_TITLE = "Batch size";
  public static final String SERVICENOW_BATCH_SIZE_DESC = "Number of records to fetch in batch requests. The default is 100 to avoid the ServiceNow " +
                                                          "REST request timeout of 60 seconds. Only increase the batch size if you are sure a " +
                                                          "higher batch size will not trigger the timeout.";

  // Matches the default of 100 stated in the description; the integer property below accepts
  // values from 1 through 10000.
  public static final String SERVICENOW_BATCH_SIZE_DEFAULT = "100";

  // The proxy keys use camelCase, unlike the snake_case keys above, and saved configurations rely
  // on these exact spellings.
  public static final String PROXY_TYPE = "proxyType";
  public static final String PROXY_TYPE_DESC = "Type of proxy to use, if any. Allowed values are 'HTTP' and 'SOCKS'."
                                             + " Leave empty for no proxy.";
  public static final String PROXY_TYPE_TITLE = "Proxy type";
  // Default used when no proxy type is stored; the property that uses it is marked hidden below.
  public static final String PROXY_TYPE_DEFAULT = "HTTP";

  public static final String PROXY_HOST = "proxyHost";
  public static final String PROXY_HOST_DESC = "The address to use when connecting through the proxy.";
  public static final String PROXY_HOST_TITLE = "Proxy host";

  public static final String PROXY_PORT = "proxyPort";
  public static final String PROXY_PORT_DESC = "The port to use when connecting through the proxy. (HTTP or SOCKS)";
  public static final String PROXY_PORT_TITLE = "Proxy port";

  public static final String DIAGNOSTIC_MODE = "diagnostic_mode";
  public static final String DIAGNOSTIC_MODE_TITLE = "Diagnostic Mode";
  public static final String DIAGNOSTIC_MODE_DESC = "Enable to print more detailed information to the logs about each request.";
  public static final String DIAGNOSTIC_MODE_DEFAULT = "false";

  // The reference annotation points this field's schema at CommonSchemaPropertyMetadata for shared
  // property metadata; the field is never assigned in this class.
  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private ServiceNowProperties properties;

  /**
   * Returns properties
   */
  @Override
  public ServiceNowProperties getProperties() {
    // Returns the held object itself, so callers see and change the same instance.
    return properties;
  }

  /**
   * Config properties class
   */
  @Annotations.SchemaPropertyGroups({
      // Only the listed properties are placed in labelled groups; the credential, security
      // trimming, diagnostic and proxy fields are named in none. The Field Mapping group names
      // initial_mapping as a literal, not as a constant of this class.
      @Annotations.SchemaPropertyGroup(label = "Limit Documents",
          properties = { TABLES_TO_CRAWL , EXCLUDE_FIELD_NAME_VALUE }),
      @Annotations.SchemaPropertyGroup(label = "Crawl Performance",
          properties = { SERVICENOW_BATCH_SIZE }),
      @Annotations.SchemaPropertyGroup(label = "Field Mapping",
          properties = { "initial_mapping" }) })
  private static class ServiceNowProperties extends BaseProps {

    // Required fields also carry minLength 1, so an empty string fails the schema just as a
    // missing value does.
    @Annotations.SchemaProperty(
        title = SERVICENOW_INSTANCE_URL_TITLE,
        name = SERVICENOW_INSTANCE_URL,
        description = SERVICENOW_INSTANCE_URL_DESC,
        required = true
    )@Annotations.StringProperty(minLength = 1)
    private String instanceURL;

    @Annotations.SchemaProperty(
        title = SERVICENOW_USERNAME_TITLE,
        name = SERVICENOW_USERNAME,
        description = SERVICENOW_USERNAME_DESC,
        required = true
    )@Annotations.StringProperty(minLength = 1)
    private String username;

    // Hinted as secret, as is the client secret below; no other property here has this hint.
    @Annotations.SchemaProperty(
        title = SERVICENOW_PASSWORD_TITLE,
        name = SERVICENOW_PASSWORD,
        description = SERVICENOW_PASSWORD_DESC,
        required = true,
        hints = "secret"
    )@Annotations.StringProperty(minLength = 1)
    private String password;

    @Annotations.SchemaProperty(
        title = OAUTH_APPLICATION_CLIENT_ID_TITLE,
        name = OAUTH_APPLICATION_CLIENT_ID,
        description = OAUTH_APPLICATION_CLIENT_ID_DESC,
        required = true
    )@Annotations.StringProperty(minLength = 1)
    private String clientId;

    @Annotations.SchemaProperty(
        title = OAUTH_APPLICATION_CLIENT_SECRET_TITLE,
        name = OAUTH_APPLICATION_CLIENT_SECRET,
        description = OAUTH_APPLICATION_CLIENT_SECRET_DESC,
        required = true,
        hints = "secret"
    )@Annotations.StringProperty(minLength = 1)
    private String clientSecret;

    // A Boolean wrapper rather than a primitive, so the field can be null when no value is stored;
    // the schema default is false.
    @Annotations.SchemaProperty(
        title = ENABLE_SECURITY_TRIMMING_TITLE,
        name = ENABLE_SECURITY_TRIMMING,
        description = ENABLE_SECURITY_TRIMMING_DESC,
        defaultValue = ENABLE_SECURITY_TRIMMING_DEFAULT
    )@Annotations.BooleanProperty
    private Boolean enableSecurityTrimming;

    // Not marked required, but minItems 1 means any list that is given must name at least one
    // table.
    @Annotations.SchemaProperty(
        title = TABLES_TO_CRAWL_TITLE,
        name = TABLES_TO_CRAWL,
        description = TABLES_TO_CRAWL_DESC
    )@Annotations.ArrayProperty(minItems = 1)
    private List<String> tableToCrawl;

    // Entries are expected in fieldName=fieldValue form per the description, but the schema puts
    // no pattern or count limit on them.
    @Annotations.SchemaProperty(
        title = EXCLUDE_FIELD_NAME_VALUE_TITLE,
        name = EXCLUDE_FIELD_NAME_VALUE,
        description = EXCLUDE_FIELD_NAME_VALUE_DESC
    )@Annotations.ArrayProperty
    private List<String> excludedFieldValues;

    // The schema bounds this value to 1 through 10000, and the advanced hint sets it apart from
    // the main fields.
    @Annotations.SchemaProperty(
        title = SERVICENOW_BATCH_SIZE_TITLE,
        name = SERVICENOW_BATCH_SIZE,
        description = SERVICENOW_BATCH_SIZE_DESC,
        defaultValue = SERVICENOW_BATCH_SIZE_DEFAULT,
        hints = "advanced"
    )@Annotations.IntegerProperty(minimum = 1L, maximum = 10000L)
    private Integer batchSize;

    @Annotations.SchemaProperty(
        title = DIAGNOSTIC_MODE_TITLE,
        name = DIAGNOSTIC_MODE,
        description = DIAGNOSTIC_MODE_DESC,
        hints = "advanced",
        defaultValue = DIAGNOSTIC_MODE_DEFAULT
    )@Annotations.BooleanProperty
    private Boolean enableDiagnosticMode;

    // No type annotation, unlike the fields above, so the schema places no length or value limit
    // on it; HTTP and SOCKS are named only in the description.
    @Annotations.SchemaProperty(
        title = PROXY_TYPE_TITLE,
        name = PROXY_TYPE,
        description = PROXY_TYPE_DESC,
        defaultValue = PROXY_TYPE_DEFAULT,
        hints = "hidden"
    )
    private String proxyType;

    @Annotations.SchemaProperty(
        title = PROXY_HOST_TITLE,
        name = PROXY_HOST,
        description = PROXY_HOST_DESC
    )
    private String proxyHost;

    // Also has no type annotation, so no port range is declared.
    @Annotations.SchemaProperty(
        title = PROXY_PORT_TITLE,
        name = PROXY_PORT,
        description = PROXY_PORT_DESC
    )
    private Integer proxyPort;

    // Field mapping settings come from BaseCommonProps through the reference annotation rather
    // than from properties declared in this class.
    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private FieldMappingConfig initialFieldMapping;
  }
}
