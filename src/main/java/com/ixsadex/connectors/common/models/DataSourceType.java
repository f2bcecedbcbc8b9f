/*
 * Base for a data source type. It holds a JSON schema whose "properties" entry describes a data
 * source's settings, and it checks and completes DataSource properties against that entry.
 * validate collects id, schema, required-field and unknown-field errors into one list, where an
 * empty list means the data source passed. cast fills absent properties with the schema's
 * defaults. Most other hooks default to no-ops, false or null, leaving subclasses to supply the
 * schema and any type-specific behavior.
 */
package com.ixsadex.connectors.common.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.connectors.models.DataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataSourceType {

  private static final Logger LOG = LoggerFactory.getLogger(DataSourceType.class);

  /** schema for data source */
  protected ObjectType baseSchema;

  protected ObjectType schema;

  /**
   * Transient, so Java serialization skips it; each instance builds its own validator with a fresh
   * ObjectMapper.
   */
  protected transient SchemaValidator sv = new SchemaValidator(new ObjectMapper());

  /**
   * Captured at construction. Each new Defaults reassigns Defaults.INSTANCE, so a type built
   * before a later Defaults keeps the earlier one.
   */
  protected Defaults defaults = Defaults.INSTANCE;

  /**
   * Filled by field injection after the constructor finishes, so it is still null inside the
   * constructor and in anything the constructor calls.
   */
  @Inject
  protected Injector injector;

  private String dataSourceTypeTitle;

  /**
   * Takes the base schema from {@link #getSchema()}, which subclasses provide, and uses its
   * "properties" entry as the schema that data source properties are validated against.
   */
  protected DataSourceType(String category, String typeDescription, String title) {
    this.dataSourceTypeTitle = title;
    baseSchema = getSchema();
    // The cast requires the "properties" entry to be an ObjectType; any other schema type there
    // fails with ClassCastException.
    schema = (ObjectType)getSchema().getProperties().get("properties");
  }

  @JsonProperty("schema")
  public ObjectType getSchema() {
    return baseSchema;
  }
  protected abstract void addConnectorSpecificSchema();

  public boolean canHandleInput(String input) {
    return false;
  }

  public DataSource suggestDSConfig(String input, String dataSourceType) {
    return null;
  }

  public String getTitle() {
    return dataSourceTypeTitle;
  }

  public FieldMappingConfig getInitialFieldMapping() {
    FieldMappingConfig map = new FieldMappingConfig(null,null,null);
    return map;
  }

  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> res = new ArrayList<>();
    //check id
    if (ds.getId() == null || !Pattern.matches("^[a-zA-Z0-9_-]+$", ds.getId())) {
      // Null ids and ids with other characters both fail; for example "web-1_a" passes while "web
      // 1" fails on the space. This error stays in the list even when a later check returns early.
      res.add(new ValidationError("id", ds.getId(), "invalid id, value must match ^[a-zA-Z0-9_-]+$"));
    }
    //check json schema
    try {
      ValidationResult vr = sv.validate(ds.getProperties(), schema);
      if (!vr.isValid()) {
        for (ValidationError err : vr.getErrors()) {
          ValidationError err1;
          // Field names get the "properties." prefix so they point into the data source, so field
          // url becomes properties.url; the cause exception is carried over when present.
          if (err.exception.isPresent()) {
            err1 = new ValidationError("properties." + err.field, err.value, err.error,
                err.exception.get());
          }
          else {
            err1 = new ValidationError("properties." + err.field, err.value, err.error);
          }
          res.add(err1);
        }
        // Returns early on schema errors, so the required and unknown-field checks run only when
        // the validator accepts the properties.
        return res;
      }

    } catch (Exception e) {

      // A validator exception becomes a single error, and none of the later checks run.
      res.add(new ValidationError("validation", "value.not.allowed", e.toString()));
      return res;
    }

    //check for required fields
    if (schema.getRequired() != null) {
      // Presence is checked by key only, so a key mapped to null counts as supplied.
      for (String p : schema.getRequired()) {
        if (!ds.getProperties().containsKey(p)) {
          res.add(new ValidationError("properties." + p, null, "value.required"));
        }
      }
    }

    //check for "invalid" fields (ie fields in properties not in the schema)
    Set<String> fields = new HashSet<>(ds.getProperties().keySet());
    // Unknown keys are those left after removing every schema-declared name from a copy of the
    // data source's keys. For example, keys {url, foo} checked against schema {url} leave foo,
    // which is reported as not allowed.
    for (String p : schema.getProperties().keySet()) {
      fields.remove(p);
    }
    if (fields.size() > 0) {
      for (String f : fields) {
        res.add(new ValidationError("properties." + f, null, "value.not.allowed"));
      }
    }
    return res;
  }

  // no-op by default; subclasses may extend the schema
  protected void addBoundaryLimitsSchema() {
  }

  // no-op by default; subclasses may extend the schema
  protected void addCommitSchema() {
  }

  // no-op by default; subclasses may extend the schema
  protected void addVerifyAccessSchema() {
  }

  /**
   * Writes each schema default into the map from getProperties when its key is missing or mapped
   * to null, then returns the same DataSource. For example, an absent key whose default is 1
   * becomes 1, while an explicit 4 is kept.
   */
  public DataSource cast(DataSource ds) {

    Map<String, Object> map = ds.getProperties();
    for (Map.Entry<String, AnyType> e : schema.getProperties().entrySet()) {
      Object value = map.get(e.getKey());
      if (value == null && e.getValue().getDefaultValue() != null) {
        map.put(e.getKey(), e.getValue().getDefaultValue());
      }
    }
    return ds;
  }

  public void runConnectorSpecificVerification(DataSource ds) {
    LOG.info("No connector-specific operation needed");
  }

}
