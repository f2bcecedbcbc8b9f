/*
 * Describes the schema for the Solr push data source: its type, category, title and description
 * texts, and the properties a user sets. The same constants feed the schema annotations here and
 * are read elsewhere as data-source property keys. The private PushProperties class holds the
 * port, URL, commit and field-mapping settings. SchemaGenerator builds the schema from these
 * annotations.
 */
package com.ixsadex.connectors.push;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

@Annotations.Schema(type = "Push-connector", title = "Solr Push Endpoint",
    description = "The Solr Push Endpoint uses the embedded JettySolrRunner to push documents to Solr. You will need to define a " +
            "port on your system to run the JettySolrRunner that is not already in use by any other process. After defining this, " +
            "documents can be sent to that port for indexing.")
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(field = "category", defaultValue = PushConfig.CATEGORY),
    @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = PushConfig.TYPE_DESCRIPTION)
})
public class PushConfig extends BaseConfig {

  public static final String TYPE = "Push-connector";
  public static final String CATEGORY = "Push content";
  public static final String TITLE = "Solr Push Endpoint";
  public static final String DESCRIPTION =
      "The Solr Push Endpoint uses the embedded JettySolrRunner to push documents to Solr. " +
          "You will need to define a port on your system to run the JettySolrRunner that is not already in use by any other process. " +
          "After defining this, documents can be sent to that port for indexing.";

  // Kept equal to DESCRIPTION so that the type_description override default and PushDataSourceType
  // show the same text.
  public static final String TYPE_DESCRIPTION = DESCRIPTION;

  // PORT and URL are property keys on the data source: the listener and fetcher read PORT with
  // getInt, and the listener writes URL.
  public static final String PORT = "port";
  public static final String PORT_TITLE = "Port";
  public static final String PORT_DESC = "The port that will be used to push content to Solr.";
  public static final String URL = "url";
  public static final String URL_TITLE = "URL";
  public static final String URL_DESC = "The endpoint to which the external application will send the documents.";

  // The properties field gets its shared metadata from CommonSchemaPropertyMetadata.
  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private PushProperties properties;

  @Override
  public PushProperties getProperties() {
    return properties;
  }

  // Places initial_mapping under a "Field Mapping" group in the generated schema.
  @Annotations.SchemaPropertyGroups({
      @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = "initial_mapping")
  })
  private static class PushProperties extends BaseProps {

    // Required, and used as the port the embedded Jetty listens on and the port in the generated
    // URL.
    @Annotations.SchemaProperty(title=PORT_TITLE, name = PORT, description = PORT_DESC, required = true)
    @Annotations.IntegerProperty
    private int port;

    // Marked readonly because the connector listener fills it in rather than the user.
    @Annotations.SchemaProperty(title=URL_TITLE, name=URL, hints = "readonly", description = URL_DESC)
    @Annotations.StringProperty
    private String url;

    // Both this field and initialFieldMapping take their definitions from BaseCommonProps.
    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private Boolean commitOnFinish;

    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private FieldMappingConfig initialFieldMapping;
  }
}
