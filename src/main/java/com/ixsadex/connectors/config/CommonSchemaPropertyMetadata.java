/*
 * Supplies shared schema property descriptors for connector configuration. Each static getter
 * builds one property through Annotations.newSchemaProperty from an id, a label, a description,
 * two empty strings, a boolean flag and an empty string array.
 */
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class CommonSchemaPropertyMetadata extends Annotations.SchemaPropertyRefFactory
{
    //
    // parserId
    //

    public static Annotations.SchemaProperty getParserId() throws Exception
    { 
        return Annotations.newSchemaProperty("parserId", "Parser", "Parser used when parsing raw content. For some connectors, a configuration to 'retry' parsing if an error occurs is available as an advanced setting", "", "", false, new String[0]);
    }

    //
    // properties
    //

    public static Annotations.SchemaProperty getProperties() throws Exception 
    { 
        // Same shape as parserId, except that the boolean argument is true where parserId passes
        // false.
        return Annotations.newSchemaProperty("properties", "Properties", "Datasource configuration properties", "", "", true, new String[0]);
    }
}
