/*
 * Walks a map of values beside an ObjectType and writes a visitor's replacement back for each
 * string property. It descends into nested objects and into lists whose item schema is an object.
 * The visitor given at construction decides what each string becomes.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.List;
import java.util.Map;

/**
 * Walks values along their schema (into objects, and the objects of arrays) and lets a visitor
 * replace the string values.
 */
public class SchemaProcessor {

  /**
   * Gives the new value of a string property.
   */
  public interface Visitor {
    Object visitString(String value, StringType type) throws Exception;
  }

  private final Visitor visitor;

  public SchemaProcessor(Visitor visitor) {
    this.visitor = visitor;
  }

  @SuppressWarnings("unchecked")
  public void acceptProperties(Map<String, Object> values, ObjectType schema) throws Exception {
    if (values == null || schema == null) {
      return;
    }
    // Only names the schema lists are visited; values that are missing, null or of another kind
    // than the schema expects stay as they are.
    for (Map.Entry<String, AnyType> e : schema.getProperties().entrySet()) {
      Object value = values.get(e.getKey());
      if (value instanceof String && e.getValue() instanceof StringType) {
        // The result is put into the same map, so that map must allow changes.
        values.put(e.getKey(), visitor.visitString((String) value, (StringType) e.getValue()));
      } else if (value instanceof Map && e.getValue() instanceof ObjectType) {
        acceptProperties((Map<String, Object>) value, (ObjectType) e.getValue());
      } else if (value instanceof List && e.getValue() instanceof ArrayType
          && ((ArrayType) e.getValue()).getItems() instanceof ObjectType) {
        for (Object item : (List<?>) value) {
          if (item instanceof Map) {
            acceptProperties((Map<String, Object>) item, (ObjectType) ((ArrayType) e.getValue()).getItems());
          }
        }
      }
    }
  }
}
