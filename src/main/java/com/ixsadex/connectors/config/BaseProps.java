/*
 * Declares the collection and ConnectorDB settings that connector properties classes inherit; both
 * are hidden in the schema and, with no accessors, appear only through their annotations.
 */
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

/**
 * Common properties for connector datasources.
 */
public abstract class BaseProps{

  // Common definitions for properties
  @SchemaProperty(title = "Collection", name = "collection", description = "Collection documents will be indexed to.",
      required=false, hints = {"hidden"})
  @StringProperty(pattern = "^[a-zA-Z0-9_-]+$")
  private String collectionId;

  /**
   * Typed as DbProps, so the database settings form a nested object with their own schema
   * annotations.
   */
  @SchemaProperty(title = "Connector DB", name = "db", description = "Type and properties for a ConnectorDB implementation to use with this datasource.",
      hints = {"hidden"})
  private DbProps connectorDbProperties;

}
