/*
 * Holds the fields that every connector datasource config shares, with Jackson and schema
 * annotations that describe how each field is named and validated. Subclasses add their own
 * properties object through getProperties. Only getters are declared, so filling these fields is
 * left to whatever binds the config.
 */
package com.ixsadex.connectors.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

/**
 * Base abstract class for all connector configs.
 */

public abstract class BaseConfig {

  @JsonProperty("id")
  @SchemaProperty(title = "Datasource ID", name = "id", description = "Unique name for this datasource.", required = true)
  @StringProperty(minLength = 1, pattern = "^[a-zA-Z0-9_-]+$")
  private String id;

  @JsonProperty("connector")
  @SchemaProperty(title = "Connector Type", name = "connector", required = true, description = "Connector Type.", hints = {"hidden"})
  @StringProperty(minLength = 1)
  private String connectorName;

  /**
   * Unlike id and connector, this field has no JsonProperty, so Jackson takes its name from the
   * getter while the schema calls it type.
   */
  @SchemaProperty(title = "Datasource Type", name = "type", required = true, description = "Datasource type supported by the selected connector type.", hints={"hidden"})
  @StringProperty(minLength = 1)
  private String dataSourceType;

  @SchemaProperty(title = "Pipeline ID", name = "pipeline", required = true, description = "Name of an existing index pipeline for processing documents.")
  @StringProperty(minLength = 1)
  private String pipelineId;

  @SchemaProperty(title = "Description", name = "description", description = "Optional description for this datasource.")
  private String description;

  /**
   * Category and type description are hidden and readonly, and neither has a required flag or a
   * StringProperty constraint.
   */
  @SchemaProperty(title = "Category", name = "category", hints={"hidden", "readonly"})
  private String category;

  @SchemaProperty(title = "Type Description", name = "type_description", hints={"hidden", "readonly"})
  private String typeDescription;

  public String getId() {
    return id;
  }

  public String getConnectorName() {
    return connectorName;
  }

  public String getDataSourceType() {
    return dataSourceType;
  }

  public String getPipelineId() {
    return pipelineId;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Left abstract so each connector config can return its own properties object; callers see it
   * only as Object.
   */
  public abstract Object getProperties();

  public String getCategory(){
    return category;
  }

  public String getTypeDescription() {
    return typeDescription;
  }

}
