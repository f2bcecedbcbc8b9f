/*
 * Gson deserializer that gathers the string value of one chosen property from each record in the
 * "result" array into a ServiceNowBaseListWrapper, in array order. Records where the property is
 * missing or empty are skipped.
 */
package com.ixsadex.connectors.servicenow.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowBaseListWrapper;

import java.lang.reflect.Type;

public class ServiceNowListDeserializer implements JsonDeserializer<ServiceNowBaseListWrapper>{

  /**
   * The record property to read, set once per instance, so each property needs its own
   * deserializer.
   */
  private String propertyToExtract;

  public ServiceNowListDeserializer(final String propertyToExtract){
    this.propertyToExtract = propertyToExtract;
  }

  @Override public ServiceNowBaseListWrapper deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException{

    JsonArray jsonArray = (JsonArray) jsonElement.getAsJsonObject().get("result");

    ServiceNowBaseListWrapper response = new ServiceNowBaseListWrapper();

    for (JsonElement currentElement : jsonArray) {

      JsonObject recordObject = currentElement.getAsJsonObject();
      // With propertyToExtract "sys_id", the record {"sys_id":"abc"} adds "abc" and a record
      // without sys_id adds nothing.
      JsonElement idElement = recordObject.get(propertyToExtract);

      if (idElement == null) {
        continue;
      }

      String idString = idElement.getAsString();

      // An empty string is skipped just like a missing property, so the list holds only non-empty
      // values.
      if(idString == null || idString.isEmpty()){
        continue;
      }

      response.add(idString);
    }

    return response;
  }
}
