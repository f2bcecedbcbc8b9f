package com.ixsadex.fusion.schema;

/**
 * A configuration described by the {@link SchemaAnnotations} on its methods, each method one
 * property.
 */
public interface Model {
}
