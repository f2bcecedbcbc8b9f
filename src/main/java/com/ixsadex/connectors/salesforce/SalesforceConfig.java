/*
 * Defines the configuration schema for the Salesforce connector. The class-level annotations give
 * its type, title, category and description, and the nested properties class declares each setting
 * with its key, title, constraints and default. The public string constants hold the property keys
 * and display text. The annotations use these constants, so the schema and any code that reads
 * settings by key, such as the connector's data source lookups, share the same names. The only
 * instance state is the properties object returned by getProperties.
 */
package com.ixsadex.connectors.salesforce;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

@Annotations.Schema(type = SalesforceConfig.TYPE, title = SalesforceConfig.TITLE, description = SalesforceConfig.DESCRIPTION)
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(field = "category", defaultValue = SalesforceConfig.CATEGORY),
    @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = SalesforceConfig.DESCRIPTION)
})
public class SalesforceConfig extends BaseConfig {
  public static final String TYPE = "salesforce-connector";
  public static final String CATEGORY = "Repository";
  public static final String TITLE = "Salesforce";
  // Used as the schema description and, through the override above, as the default of the
  // inherited type_description field.
  public static final String DESCRIPTION =
      "Connects to a Salesforce web service. This connector requires that you have a " +
      "Developer Edition organization and have enabled the Salesforce REST API.";

  public static final String SALESFORCE_USERNAME = "salesforce_username";
  public static final String SALESFORCE_USERNAME_TITLE = "Salesforce username";

  public static final String SALESFORCE_PASSWORD = "salesforce_password";
  public static final String SALESFORCE_PASSWORD_TITLE = "Salesforce password";

  public static final String CONNECTED_APP_CLIENT_ID = "connected_app_client_id";
  public static final String CONNECTED_APP_CLIENT_ID_TITLE = "Salesforce Client Id";
  public static final String CONNECTED_APP_CLIENT_ID_DESC = "Salesforce connected app Consumer Key";

  public static final String CONNECTED_APP_CLIENT_SECRET = "connected_app_client_secret";
  public static final String CONNECTED_APP_CLIENT_SECRET_TITLE = "Salesforce Client secret";
  public static final String CONNECTED_APP_CLIENT_SECRET_DESC = "Salesforce connected app Consumer Secret";

  public static final String OBJECTS_TO_CRAWL = "objects_to_crawl";
  public static final String OBJECTS_TO_CRAWL_TITLE = "Objects to crawl";
  public static final String OBJECTS_TO_CRAWL_DESC = "List of objects to crawl, separated by commas and no spaces.";
  // The ArrayProperty default below takes this value, written as a JSON array literal that names
  // ten object types.
  public static final String OBJECTS_TO_CRAWL_DEFAULT = "[\"Case\", \"CaseComment\", \"CaseHistory\", \"CaseFeed\", \"FeedComment\", \"Asset\", \"Account\", \"Contact\", \"Opportunity\", \"Product2\"]";

  public static final String DIAGNOSTIC_MODE = "diagnostic_mode";
  public static final String DIAGNOSTIC_MODE_TITLE = "Diagnostic Mode";
  // Boolean defaults are String constants because they are passed to defaultValue attributes that
  // take String values.
  public static final String DIAGNOSTIC_MODE_DEFAULT = "false";

  public static final String IS_PRODUCTION_ENVIRONMENT = "is_production_environment";
  public static final String IS_PRODUCTION_ENVIRONMENT_TITLE = "Is production environment";
  public static final String IS_PRODUCTION_ENVIRONMENT_DESC = "Set to true for production instances and false for sandboxes.";
  public static final String IS_PRODUCTION_ENVIRONMENT_DEFAULT = "true";

  public static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";
  public static final String ENABLE_SECURITY_TRIMMING_TITLE = "Enable Security Trimming";
  public static final String ENABLE_SECURITY_TRIMMING_DESC = "Security trimming restricts query results to records the user is allowed to access by indexing user access information with other document metadata. Enable this option to index user access metadata.";
  public static final String ENABLE_SECURITY_TRIMMING_DEFAULT = "false";

  public static final String SOQL_QUERY = "soql_query";
  public static final String SOQL_QUERY_TITLE = "Custom SOQL query";
  public static final String SOQL_QUERY_DESC = "Optional SOQL query to limit or join records fetched for indexing.";

  // Schema definition of the connector's settings, with the common property metadata from
  // CommonSchemaPropertyMetadata attached by reference.
  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private SalesforceProperties properties;

  @Override
  public SalesforceProperties getProperties() {
    return this.properties;
  }

  // Places the property named initial_mapping in a Field Mapping group of the generated schema;
  // this is a schema key, and no Java field in this class has that name.
  @Annotations.SchemaPropertyGroups(
      @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"}))
  private static class SalesforceProperties extends BaseProps {
    // Username and password are required and must be non-empty; the password carries the secret
    // hint, as does the client secret below.
    @Annotations.SchemaProperty(title = "Salesforce username", name = SalesforceConfig.SALESFORCE_USERNAME, required = true)
    @Annotations.StringProperty(minLength = 1)
    private String salesforceUsername;

    @Annotations.SchemaProperty(title = "Salesforce password", name = SalesforceConfig.SALESFORCE_PASSWORD, required = true, hints = "secret")
    @Annotations.StringProperty(minLength = 1)
    private String salesforcePassword;

    // Client id and secret are the connected app's consumer key and secret, and both are required
    // with at least one character.
    @Annotations.SchemaProperty(title = SalesforceConfig.CONNECTED_APP_CLIENT_ID_TITLE, name = SalesforceConfig.CONNECTED_APP_CLIENT_ID, required = true, description = SalesforceConfig.CONNECTED_APP_CLIENT_ID_DESC)
    @Annotations.StringProperty(minLength = 1)
    private String salesforceClientId;

    @Annotations.SchemaProperty(title = SalesforceConfig.CONNECTED_APP_CLIENT_SECRET_TITLE, name = SalesforceConfig.CONNECTED_APP_CLIENT_SECRET, required = true, description = SalesforceConfig.CONNECTED_APP_CLIENT_SECRET_DESC, hints = "secret")
    @Annotations.StringProperty(minLength = 1)
    private String salesforceClientSecret;

    // The class is nested in SalesforceConfig, so the outer constants can be used unqualified
    // here; the Java field names differ from the schema keys set by name, and those keys are what
    // readers such as the connector look up.
    @Annotations.SchemaProperty(title = ENABLE_SECURITY_TRIMMING_TITLE, name = ENABLE_SECURITY_TRIMMING, description = ENABLE_SECURITY_TRIMMING_DESC, defaultValue = ENABLE_SECURITY_TRIMMING_DEFAULT)
    @Annotations.BooleanProperty
    private Boolean enableSecurityTrimming;

    @Annotations.SchemaProperty(title = IS_PRODUCTION_ENVIRONMENT_TITLE, name = IS_PRODUCTION_ENVIRONMENT, description = IS_PRODUCTION_ENVIRONMENT_DESC, defaultValue = IS_PRODUCTION_ENVIRONMENT_DEFAULT)
    @Annotations.BooleanProperty
    private Boolean isProductionEnvironment;

    // Defaults to the ten object types in OBJECTS_TO_CRAWL_DEFAULT when not set.
    @Annotations.SchemaProperty(title = OBJECTS_TO_CRAWL_TITLE, name = OBJECTS_TO_CRAWL, description = OBJECTS_TO_CRAWL_DESC)
    @Annotations.ArrayProperty(defaultValue = OBJECTS_TO_CRAWL_DEFAULT)
    private List<String> objectToCrawl;

    // Optional, capped at 15000 characters and marked with the lengthy hint.
    @Annotations.SchemaProperty(title = SalesforceConfig.SOQL_QUERY_TITLE, name = SalesforceConfig.SOQL_QUERY, description = SalesforceConfig.SOQL_QUERY_DESC, hints = "lengthy")
    @Annotations.StringProperty(maxLength = 15000)
    private String soqlQuery;

    // Advanced setting that defaults to false; the connector reads it under diagnostic_mode to set
    // the client's diagnostic mode.
    @Annotations.SchemaProperty(title = SalesforceConfig.DIAGNOSTIC_MODE_TITLE, name = SalesforceConfig.DIAGNOSTIC_MODE, hints = "advanced", defaultValue = SalesforceConfig.DIAGNOSTIC_MODE_DEFAULT)
    @Annotations.BooleanProperty
    private Boolean enableDiagnosticMode;

    // Initial field mapping, whose schema is described by reference to BaseCommonProps.
    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private FieldMappingConfig initialFieldMapping;
  }
}
