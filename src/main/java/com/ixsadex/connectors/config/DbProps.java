/*
 * Describes which ConnectorDb implementation a datasource uses and which extra link data it
 * tracks, as schema annotations on private fields with no accessors.
 */
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

/**
 * Specification for a ConnectorDb implementation.
 */
public class DbProps {

  /**
   * The default is a fully qualified class name held as a string, so renaming or moving that class
   * is not caught at compile time; minLength 1 rejects an explicitly empty value.
   */
  @SchemaProperty(title = "Implementation Class Name", name = "type", description = "Fully qualified class name of ConnectorDb implementation.", required = true,
      defaultValue = "com.ixsadex.connectors.db.impl.MapDbConnectorDb")
  @StringProperty(minLength = 1)
  private String type;

  /**
   * The three tracking flags default to false in the schema, and the Boolean type lets an unset
   * value stay null in Java instead of becoming false.
   */
  @SchemaProperty(title = "Process Inlinks?", name = "inlinks", defaultValue = "false", description = "Keep track of incoming links. This negatively impacts performance and size of DB.")
  private Boolean trackLinks;
  @SchemaProperty(title = "Process Aliases?", name = "aliases", defaultValue = "false", description = "Keep track of original URI-s that resolved to the current URI. This negatively impacts performance and size of DB.")
  private Boolean processAliases;
  @SchemaProperty(title = "Process Inverted Aliases?", name = "inv_aliases", defaultValue = "false", description = "Keep track of target URI-s that the current URI resolves to. This negatively impacts performance and size of DB.")
  private Boolean processInvAliases;

}
