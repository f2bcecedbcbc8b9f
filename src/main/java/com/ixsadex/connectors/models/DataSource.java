/*
 * Holds a data source as a bean that Jackson reads and writes, leaving out null fields, with typed
 * getters over its free-form properties map. Each typed getter reads the raw value and converts
 * it: numbers through Number methods, anything else by parsing its string form. The copy
 * constructor rebuilds nested maps and lists, so a copy's properties can change without touching
 * the original's. The schema constructor seeds properties with the schema's defaults.
 */
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingException;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.utils.FieldMappingUtil;
import com.ixsadex.connectors.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A configured source of documents: which connector and type crawl it, where its documents go, and
 * the type-specific properties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataSource {

  public static final String INITIAL_MAPPING = "initial_mapping";

  private String id;
  private String type;
  private String connector;
  private String pipeline;
  private String parserId;
  private String collection;
  private String description;
  private Map<String, Object> properties = new LinkedHashMap<>();

  public DataSource() {
  }

  public DataSource(String type, String connector) {
    this.type = type;
    this.connector = connector;
  }

  /**
   * Starts with the defaults that the type's schema gives for its properties.
   */
  public DataSource(String type, String connector, ObjectType schema) {
    this(type, connector);
    // Defaults are seeded only when the schema's "properties" entry is an object type; a null
    // schema, or any other type, leaves the map empty.
    AnyType props = schema == null ? null : schema.getProperties().get("properties");
    if (props instanceof ObjectType) {
      for (Map.Entry<String, AnyType> e : ((ObjectType) props).getProperties().entrySet()) {
        // A property with no default in the schema stays absent instead of being set to null.
        if (e.getValue().getDefaultValue() != null) {
          properties.put(e.getKey(), e.getValue().getDefaultValue());
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  public DataSource(DataSource other) {
    this.id = other.id;
    this.type = other.type;
    this.connector = other.connector;
    this.pipeline = other.pipeline;
    this.parserId = other.parserId;
    this.collection = other.collection;
    this.description = other.description;
    // Only maps and lists are rebuilt; the scalar values at their leaves are shared with the
    // original.
    this.properties = (Map<String, Object>) deepCopy(other.properties);
  }

  /**
   * A copy of the nested maps and lists of a value, so that changing the copy leaves the value as
   * it is.
   */
  private static Object deepCopy(Object value) {
    if (value instanceof Map) {
      // LinkedHashMap keeps the original key order in the copy.
      Map<Object, Object> copy = new LinkedHashMap<>();
      ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, deepCopy(v)));
      return copy;
    }
    if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      ((List<?>) value).forEach(v -> copy.add(deepCopy(v)));
      return copy;
    }
    return value;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getConnector() {
    return connector;
  }

  public void setConnector(String connector) {
    this.connector = connector;
  }

  public String getPipeline() {
    return pipeline;
  }

  public void setPipeline(String pipeline) {
    this.pipeline = pipeline;
  }

  public String getParserId() {
    return parserId;
  }

  public void setParserId(String parserId) {
    this.parserId = parserId;
  }

  public String getCollection() {
    return collection;
  }

  public void setCollection(String collection) {
    this.collection = collection;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, Object> properties) {
    // Copies into a new LinkedHashMap, so later changes to the caller's map do not reach this one.
    // Null gives an empty map, which keeps properties non-null for the getters.
    this.properties = properties != null ? new LinkedHashMap<>(properties) : new LinkedHashMap<>();
  }

  /**
   * Whether the data source has security trimming settings.
   */
  @JsonIgnore
  @org.codehaus.jackson.annotate.JsonIgnore
  public boolean isSecurityTrimmingEnabled() {
    // Only the presence of a non-null value matters; the value itself is not read.
    return null != getProperty("enable_security_trimming");
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public Object getProperty(String name, Object defaultValue) {
    Object value = properties.get(name);
    // A key mapped to null falls back to the default, just as a missing key does.
    return value != null ? value : defaultValue;
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = properties.get(name);
    // Non-string values are turned into text with String.valueOf, so the number 5 becomes "5".
    return value != null ? String.valueOf(value) : defaultValue;
  }

  public boolean getBoolean(String name) {
    return getBoolean(name, false);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    Object value = properties.get(name);
    return value != null ? StringUtils.getBoolean(value) : defaultValue;
  }

  public int getInt(String name) {
    Object value = properties.get(name);
    // Numbers go through intValue, so 2.9 gives 2 and a long beyond the int range keeps only its
    // low 32 bits. Other values are trimmed and parsed, so " 42 " gives 42. Text that is not a
    // number throws NumberFormatException, and so does a missing key, which parses "null".
    return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
  }

  public int getInt(String name, int defaultValue) {
    // Calls getInt only when a value exists, so a missing key returns the default instead of
    // throwing.
    return properties.get(name) != null ? getInt(name) : defaultValue;
  }

  public long getLong(String name) {
    return getLong(name, 0L);
  }

  public long getLong(String name, long defaultValue) {
    Object value = properties.get(name);
    if (value == null) {
      return defaultValue;
    }
    // Unlike getInt(name), a missing key gives 0 instead of an exception; text is trimmed and
    // parsed.
    return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
  }

  /**
   * The "initial_mapping" property, read from its map form; null when there is none.
   */
  @JsonIgnore
  @org.codehaus.jackson.annotate.JsonIgnore
  public FieldMappingConfig getInitialFieldMapping() throws FieldMappingException {
    Object value = properties.get(INITIAL_MAPPING);
    // The map form, as read from JSON, is converted again on every call. A value that is already a
    // FieldMappingConfig is returned as it is, null stays null, and any other type fails the cast
    // with ClassCastException.
    if (value instanceof Map) {
      return FieldMappingUtil.fromMap((Map<String, Object>) value);
    }
    return (FieldMappingConfig) value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DataSource)) {
      return false;
    }
    DataSource that = (DataSource) o;
    return Objects.equals(id, that.id) && Objects.equals(type, that.type)
        && Objects.equals(connector, that.connector) && Objects.equals(pipeline, that.pipeline)
        && Objects.equals(parserId, that.parserId) && Objects.equals(collection, that.collection)
        && Objects.equals(description, that.description) && Objects.equals(properties, that.properties);
  }

  @Override
  public int hashCode() {
    // Hashes a subset of the fields that equals compares, so equal objects still get equal hashes
    // while properties, parser id and description are left out of the hash.
    return Objects.hash(id, type, connector, pipeline, collection);
  }

  @Override
  public String toString() {
    return "DataSource [id=" + id + ", type=" + type + ", connector=" + connector + ", pipeline=" + pipeline
        + ", collection=" + collection + ", properties=" + properties + "]";
  }
}
