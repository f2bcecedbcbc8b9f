package com.ixsadex.connectors.salesforce.dto;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads the sobjects array of the object listing into the objects keyed by their name.
 */
public class SObjectDeserializer implements JsonDeserializer<SalesforceSObjectMap> {

  @Override
  public SalesforceSObjectMap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    SalesforceSObjectMap objects = new SalesforceSObjectMap();
    for (JsonElement object : json.getAsJsonArray()) {
      // An object without "name" throws here, and a non-array input makes getAsJsonArray throw an
      // IllegalStateException.
      objects.put(object.getAsJsonObject().get("name").getAsString(), context.<Map<String, Object>>deserialize(object, Map.class));
    }
    return objects;
  }
}
