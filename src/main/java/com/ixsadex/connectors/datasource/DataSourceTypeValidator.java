/*
 * Keeps a registry of DataSourceType definitions keyed by name and validates DataSource objects
 * against it. validate works on a copy: it looks up the type by its lower-cased name, fills in a
 * random id when none is set and nulls properties whose schema hints contain "readonly". It then
 * stores the initial field mapping as a property, runs the connector-specific checks, optionally
 * runs schema validation, and finally casts and returns the copy. Because validate lower-cases the
 * name while registerDataSourceType stores the key as given, validate only finds types registered
 * under lower-case names.
 */
package com.ixsadex.connectors.datasource;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingException;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.utils.FieldMappingUtil;
import com.ixsadex.connectors.utils.RandomId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DataSourceTypeValidator
{
  protected final Map<String, DataSourceType> types = new HashMap<String,DataSourceType>();

  public void registerDataSourceType(String name, DataSourceType type)
  {
    types.put(name,type);
  }

  public Map<String,DataSourceType> getDataSourceTypes()
  {
    // Returns the live map, so a caller's changes to it affect later lookups.
    return types;
  }

  public DataSourceType getType(String type)
  {
    // Unlike validate, this lookup does not lower-case the name, so "Web" and "web" are different
    // keys here.
    if (type==null)
      return null;
    return types.get(type);
  }

  public DataSource validate(DataSource ds,boolean verifyAccess) throws DatasourceValidationException
  {
    // Every later setter acts on dsCopy, which is the object returned, not on ds.
    DataSource dsCopy = new DataSource(ds);
    Optional<String> dsType = Optional.ofNullable(dsCopy.getType());
    Optional<String> id = Optional.ofNullable(dsCopy.getId());

    if (dsType.isPresent()) {
      // Example: a DataSource of type "Web" matches a type registered as "web"; a type registered
      // as "Web" is never found.
      DataSourceType conf = types.get(dsType.map(String::toLowerCase).get());

      if (conf == null)
        throw new DatasourceValidationException("Unsupported data source type.", new ValidationError("type", dsType.get(), "value.not.allowed"));
      
      if (id.isPresent()) { 
        dsCopy.setId(id.get());
      } else { 
        // Only a missing id is replaced; an existing id is kept as it was.
        dsCopy.setId(RandomId.create());
      }
      dsCopy.setType(dsType.get()); // restore original type id

      // Throws ClassCastException if the type's "properties" schema entry is not an ObjectType.
      ObjectType props = (ObjectType) conf.getSchema().getProperties().get("properties");
      
      // clear read-only properties
      props.getProperties().forEach((key, value) -> {
        
        // Properties without hints are kept; a property whose hints contain "readonly" is set to
        // null, so a caller cannot supply its value.
        Optional.ofNullable(value.getHints())
          .filter(hints -> hints.contains("readonly"))
          .ifPresent(hints -> dsCopy.setProperty(key, null));

      });
      // Runs before the connector checks and validation, so both of them see the initial_mapping
      // property.
      setInitialFieldMapping(dsCopy, conf);

      conf.runConnectorSpecificVerification(dsCopy);

      if (verifyAccess) {
        // Schema validation runs only when verifyAccess is true, and all errors it finds are
        // thrown together in one exception.
        List<ValidationError> err = conf.validate(dsCopy);

        if (!err.isEmpty())
          throw new DatasourceValidationException("Validation errors", err);
      }
      
      // The cast runs only after every check has passed.
      conf.cast(dsCopy);
      
      return dsCopy;
      
    }
    else {
      // A null type is rejected before any lookup, with a "value.required" error on the type
      // field.
      throw new DatasourceValidationException("Missing data source type.", new ValidationError("type", null, "value.required"));
    }
  }
  
  public static void setInitialFieldMapping(DataSource dataSource, DataSourceType type) throws DatasourceValidationException
  {
    try {
      // use the value from DataSource if present, else use default from DataSourceType
      FieldMappingConfig fieldMapping = (FieldMappingConfig) Optional.ofNullable((FieldMappingConfig) dataSource.getInitialFieldMapping())
          .orElseGet(type::getInitialFieldMapping);
      
      // If both the data source's mapping and the type's default are null, initial_mapping is left
      // untouched.
      if (fieldMapping != null) {
        dataSource.setProperty("initial_mapping", FieldMappingUtil.toMap(fieldMapping));
      }
    }
    catch (FieldMappingException ex) {
      // A conversion failure becomes a validation error on the initial_mapping field that carries
      // the original message.
      throw new DatasourceValidationException("Invalid initial field mapping property", new ValidationError("initial_mapping", null, ex.getMessage()));
    }
  }

}
