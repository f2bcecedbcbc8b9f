/*
 * Describes one name/value entry of the Hadoop job arguments list. Each element of `mapperArgs` in
 * `HadoopConfig` takes this shape in the generated schema.
 */
package com.ixsadex.connectors.hadoop.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.hadoop.config.supplier.ArgNameSupplier;

public class MapperArgProps {
    public static final String ARG_NAME = "arg_name";
    public static final String ARG_NAME_TITLE = "name";
    public static final String ARG_NAME_DESC = "Parameter Name";
    public static final String ARG_VALUE = "arg_value";
    public static final String ARG_VALUE_TITLE = "value";
    public static final String ARG_VALUE_DESC = "Parameter Value";

    /**
     * The names offered come from `ArgNameSupplier`, while the value is free text with a lengthy
     * hint.
     */
    @Annotations.SchemaProperty(name = ARG_NAME, title = ARG_NAME_TITLE, description = ARG_NAME_DESC)
    @Annotations.StringProperty(allowedValuesSupplier = ArgNameSupplier.class)
    private String argName;
    @Annotations.SchemaProperty(name = ARG_VALUE, title = ARG_VALUE_TITLE, description = ARG_VALUE_DESC, hints = {"lengthy"})
    private String argValue;
}
