package com.ixsadex.connectors.components.processor.model.gson;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a metadata map keeping the types that the fetchers cast to: whole numbers come back as
 * Long (not Gson's Double), other numbers as Double, and nested objects and arrays as maps and
 * lists.
 */
public final class MapMetadataDeserializer {

  private MapMetadataDeserializer() {
  }

  public static JsonDeserializer<Map<String, Object>> create() {
    return (json, type, context) -> toMap(json);
  }

  private static Map<String, Object> toMap(JsonElement json) {
    Map<String, Object> map = new LinkedHashMap<>();
    // The root must be a JSON object. LinkedHashMap keeps the JSON key order.
    json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toValue(e.getValue())));
    return map;
  }

  private static Object toValue(JsonElement json) {
    if (json.isJsonObject()) {
      return toMap(json);
    }
    if (json.isJsonArray()) {
      List<Object> list = new ArrayList<>();
      json.getAsJsonArray().forEach(e -> list.add(toValue(e)));
      return list;
    }
    if (json.isJsonNull()) {
      // A JSON null keeps its key with a null value.
      return null;
    }
    JsonPrimitive primitive = json.getAsJsonPrimitive();
    if (primitive.isBoolean()) {
      return primitive.getAsBoolean();
    }
    if (primitive.isNumber()) {
      BigDecimal number = primitive.getAsBigDecimal();
      // 5, 5.0 and 5E+2 give Long 5, 5 and 500, while 2.5 gives Double. longValue keeps only the
      // low 64 bits of a larger whole number.
      return number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValue() : (Object) number.doubleValue();
    }
    // Strings stay strings, even when they look numeric.
    return primitive.getAsString();
  }
}
