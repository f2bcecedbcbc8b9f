/*
 * Base class for datasource configurations that holds the shared fields (id, connector, type,
 * pipeline, description, category, type description) and leaves the connector-specific property
 * block to subclasses through getProperties. The annotations on each field give its schema title,
 * required flag, hints and string limits.
 */
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class BaseConfig {

    /**
     * The pattern allows only letters, digits, underscore and hyphen, with at least one character,
     * so "web_crawl-1" passes while "web crawl" fails.
     */
    @Annotations.SchemaProperty(title = "Datasource ID", name = "id",
            description = "Unique name for this datasource.",
            required = true)
    @Annotations.StringProperty(minLength = 1, pattern = "^[a-zA-Z0-9_-]+$")
    @JsonProperty("id")
    private String id;

    /**
     * Required but hidden through the hint; the Java field is connectorName while its schema and
     * JSON name is "connector".
     */
    @Annotations.SchemaProperty(title = "Connector Type", name = "connector", required = true,
            description = "Connector Type.", hints = {"hidden"})
    @Annotations.StringProperty(minLength = 1)
    @JsonProperty("connector")
    private String connectorName;

    /**
     * The schema name is "type" while the field is dataSourceType; unlike id and connector it has
     * no JsonProperty annotation.
     */
    @Annotations.SchemaProperty(title = "Datasource Type", name = "type", required = true,
            description = "Datasource type supported by the selected connector type.", hints = {"hidden"})
    @Annotations.StringProperty(minLength = 1)
    private String dataSourceType;

    @Annotations.SchemaProperty(title = "Pipeline ID", name = "pipeline",
                    description = "Name of an existing index pipeline for processing documents.",
                    required = true)
    @Annotations.StringProperty(minLength = 1)
    private String pipelineId;

    @Annotations.SchemaProperty(title = "Description", name = "description",
            description = "Optional description for this datasource.")
    private String description;

    /**
     * Category and type description are hidden and readonly, with no required flag or length
     * limit, so they may stay null.
     */
    @Annotations.SchemaProperty(title = "Category", name = "category", hints = {"hidden", "readonly"})
    private String category;

    @Annotations.SchemaProperty(title = "Type Description", name = "type_description", hints = {"hidden", "readonly"})
    private String typeDescription;

    /**
     * Each subclass decides the type and shape of its connector-specific properties.
     */
    public abstract Object getProperties();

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

    public String getCategory() {
        return category;
    }

    public String getTypeDescription() {
        return typeDescription;
    }
}
