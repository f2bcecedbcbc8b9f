/*
 * Collects an object's properties in insertion order, the names that must be present, and labelled
 * groups of property names. The getters hand out the live collections, so callers such as
 * SchemaGenerator can change them in place.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The schema of an object: its named properties, the ones required, and how they are grouped for
 * display.
 */
public class ObjectType extends AnyType<ObjectType> {

  private String id;
  private final Map<String, AnyType> properties = new LinkedHashMap<>();
  private final List<String> required = new ArrayList<>();
  private final List<Map<String, Object>> propertyGroups = new ArrayList<>();

  public static ObjectType create() {
    return new ObjectType();
  }

  @Override
  public String getTypeName() {
    return "object";
  }

  public String getId() {
    return id;
  }

  public Map<String, AnyType> getProperties() {
    return properties;
  }

  public List<String> getRequired() {
    return required;
  }

  public List<Map<String, Object>> getPropertyGroups() {
    return propertyGroups;
  }

  public ObjectType withId(String id) {
    this.id = id;
    return this;
  }

  /**
   * Putting a name again replaces its schema but keeps the name's first position in the map.
   */
  public ObjectType withProperty(String name, AnyType type) {
    properties.put(name, type);
    return this;
  }

  /**
   * Adds each name once and keeps first-seen order, so calling it with a, b and a leaves the list
   * as a, b.
   */
  public ObjectType withRequired(String... names) {
    for (String name : names) {
      if (!required.contains(name)) {
        required.add(name);
      }
    }
    return this;
  }

  /**
   * Each group becomes a map with the keys label and properties, so its JSON is an object of that
   * shape.
   */
  public ObjectType withPropertyGroup(String label, String... names) {
    Map<String, Object> group = new LinkedHashMap<>();
    group.put("label", label);
    group.put("properties", Arrays.asList(names));
    propertyGroups.add(group);
    return this;
  }
}
