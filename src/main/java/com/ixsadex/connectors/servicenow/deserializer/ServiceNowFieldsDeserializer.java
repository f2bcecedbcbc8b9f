/*
 * Gson deserializer that turns a response's "result" array of field records into a
 * ServiceNowFieldsWrapper. Each entry maps the record's "element" name to the "value" inside its
 * "internal_type" object. Records that lack either property are logged and skipped, so they never
 * stop the whole response from loading.
 */
package com.ixsadex.connectors.servicenow.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixsadex.connectors.servicenow.util.ServiceNowMetadataUtil;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowFieldsDeserializer implements JsonDeserializer<ServiceNowFieldsWrapper>{

  /**
   * Messages are logged under the ServiceNowMetadataUtil logger name.
   */
  private Logger logger = LoggerFactory.getLogger(ServiceNowMetadataUtil.class);

  @Override public ServiceNowFieldsWrapper deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

    // The body must hold a "result" property that is a JSON array; any other value fails this
    // cast.
    JsonArray jsonArray = (JsonArray) jsonElement.getAsJsonObject().get("result");

    ServiceNowFieldsWrapper response = new ServiceNowFieldsWrapper();

    for(JsonElement currentFieldJson : jsonArray){

      JsonObject fieldJsonObject = (JsonObject) currentFieldJson;
      JsonElement element = fieldJsonObject.get("element");
      JsonElement internalType = fieldJsonObject.get("internal_type");

      if (element == null || internalType == null) {
        logger.error("Retrieved invalid data for field. element: {}, internal_type: {}", element, internalType);
        continue;
      }

      // internal_type must be an object; for example
      // {"element":"short_description","internal_type":{"value":"string"}} stores
      // short_description mapped to string.
      JsonObject internalTypeObject = internalType.getAsJsonObject();

      JsonElement internalTypeValue = internalTypeObject.get("value");
      response.put(element.getAsString(), internalTypeValue.getAsString());
    }

    return response;
  }
}
