/*
 * Serializes a FieldMappingConfig from a subclass to JSON so it can serve as a string default
 * value; subclasses only implement getInitialFieldMapping.
 */
package com.ixsadex.connectors.config.supplier;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FieldMappingsBaseSupplier implements Supplier<String>{

  protected static final Logger LOG = LoggerFactory.getLogger(FieldMappingsBaseSupplier.class);
  /**
   * A single static ObjectMapper is shared by every subclass instance.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();
  @Override
  public String get() {
    try{
      return objectMapper.writeValueAsString(getInitialFieldMapping());
    }catch (JsonProcessingException e){
      LOG.warn("Error when writing json to string: " + getInitialFieldMapping(), e);
    }
    // A serialization failure is logged and yields an empty string rather than an exception, so
    // callers get no default mapping.
    return "";
  }

  public abstract FieldMappingConfig getInitialFieldMapping();
}
