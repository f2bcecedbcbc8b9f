/*
 * Gson deserializer that turns a "result" array of table records into a ServiceNowTablesWrapper
 * keyed by each record's "name". Records without a name are logged and skipped, and every key is
 * stored with a null value.
 */
package com.ixsadex.connectors.servicenow.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowTablesWrapper;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowTablesDeserializer implements JsonDeserializer<ServiceNowTablesWrapper>{

  private Logger logger = LoggerFactory.getLogger(ServiceNowTablesDeserializer.class);

  @Override public ServiceNowTablesWrapper deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

    JsonArray jsonArray = (JsonArray) jsonElement.getAsJsonObject().get("result");

    ServiceNowTablesWrapper response = new ServiceNowTablesWrapper();

    for(JsonElement currentFieldJson : jsonArray){

      JsonObject fieldJsonObject = (JsonObject) currentFieldJson;
      JsonElement element = fieldJsonObject.get("name");

      if (element == null) {
        // The name is always null on this path, so the log line records only that the record had
        // no name.
        logger.error("Retrieved invalid data for field. name: {}", element);
        continue;
      }

      // Only the key carries data here; each table name is entered with a null value.
      response.put(element.getAsString(), null);
    }

    return response;
  }
}
