package com.ixsadex.connectors.salesforce.dto;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads the records array of a query page into its records keyed by their Id, each a map of its
 * fields (child relationships are maps with their own records); a record without Id fails.
 */
public class RecordDeserializer implements JsonDeserializer<SalesforceRecordsDTO> {

  /**
   * A record without an "Id" member makes get return null, so getAsString throws; a non-array
   * input makes getAsJsonArray throw.
   */
  @Override
  public SalesforceRecordsDTO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    SalesforceRecordsDTO records = new SalesforceRecordsDTO();
    for (JsonElement record : json.getAsJsonArray()) {
      String id = record.getAsJsonObject().get("Id").getAsString();
      // Read as a raw Map, so nested values, child relationships included, take Gson's default
      // types.
      records.put(id, context.<Map<String, Object>>deserialize(record, Map.class));
    }
    return records;
  }
}
