/*
 * Provides reusable schema property descriptors for datasource configs. Each static factory builds
 * its entry through newSchemaProperty with empty strings in the fourth and fifth arguments, and
 * the two differ only in the final boolean flag: false for the parser id, true for properties.
 */
package com.ixsadex.connectors.config;

import static com.ixsadex.apollo.pipeline.schema.Annotations.newSchemaProperty;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRefFactory;

public class CommonSchemaPropertyMetadata extends SchemaPropertyRefFactory {

  public static SchemaProperty getParserId() throws Exception {
    return newSchemaProperty("parserId", "Parser", "Parser used when parsing raw content. " +
            "Retry parsing setting is available under crawl performance (advance setting)",
        "", "", false);
  }

  public static SchemaProperty getProperties() throws Exception {
    return newSchemaProperty("properties", "Properties", "Datasource configuration properties",
        "", "", true);
  }
}
