package com.ixsadex.connectors.components.processor.model.gson;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Names each metadata key after its member (a {@code @SerializedName} still wins).
 */
public class MetadataFieldNamingStrategy implements FieldNamingStrategy {

  @Override
  public String translateName(Field field) {
    // Keys are the exact Java field names, with no change of case and no prefix.
    return field.getName();
  }
}
