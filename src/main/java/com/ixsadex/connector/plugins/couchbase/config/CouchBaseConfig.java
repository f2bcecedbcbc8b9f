/*
 * Top-level configuration schema for the connector, typed by its nested Properties interface.
 */
package com.ixsadex.connector.plugins.couchbase.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;

/**
 * Configuration for the CouchBase data source.
 */
@RootSchema(
    title = "CouchBase (v2)",
    description = "A connector that index document from CouchBase.",
    category = "Couchbase"
)
public interface CouchBaseConfig extends ConnectorConfig<CouchBaseConfig.Properties> {

  /**
   * Required root group; it is the object from which CouchBaseClientProvider reads the auth,
   * timeout and SSL groups.
   */
  @Override
  @Property(title = "Properties", required = true, order = 1)
  Properties properties();

  /**
   * Combines the framework's common plugin properties with the Couchbase-specific groups into one
   * schema object.
   */
  public interface Properties extends ConnectorPluginProperties, CouchBaseProperties {
  }
}
