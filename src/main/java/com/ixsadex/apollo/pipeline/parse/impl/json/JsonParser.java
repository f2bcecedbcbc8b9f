/*
 * Reads a JSON object from a stream with Jackson and walks it into the fields of a new
 * PipelineDocument, following the stage settings. Nested objects are flattened into dotted names
 * or kept as JSON text, and arrays become repeated values or indexed names. The id field's first
 * value becomes the document id. A stream with no object emits an error or nothing, depending on
 * the error handling.
 */
package com.ixsadex.apollo.pipeline.parse.impl.json;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.JsonParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The JSON parser stage: it makes one document of a JSON object, its values being the fields, as
 * its settings say.
 */
public class JsonParser {

  /**
   * A single ObjectMapper is shared by every parser instance.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Counts the documents emitted; input that fails to read is not counted.
   */
  private final Meter parsed;
  private JsonParserStageConfig config;

  public JsonParser(MetricRegistry metrics) {
    this.parsed = metrics.meter(MetricRegistry.name(JsonParser.class, "parsed"));
  }

  public void init(JsonParserStageConfig config) {
    this.config = config;
  }

  /**
   * Emits the document of the stream's object, or the error when the stream holds no JSON object
   * and the settings say to fail.
   */
  public void parse(InputStream in, ParserContext context, JsonParserStageConfig stageConfig, Emitter emitter) {
    // Settings passed to the call take precedence. When none are passed, init must already have
    // run, or reading the settings fails.
    JsonParserStageConfig settings = stageConfig != null ? stageConfig : config;
    Map<?, ?> object;
    try {
      // A JSON null gives a null map, and a non-object such as an array makes Jackson throw an
      // IOException; both take the error path.
      object = MAPPER.readValue(in, Map.class);
      if (object == null) {
        throw new IOException("The stream holds no JSON object");
      }
    } catch (IOException e) {
      // Under IGNORE, bad input is dropped without any sign.
      if (settings.getErrorHandling() == ParserStageConfig.ErrorHandling.FAIL) {
        emitter.emitError(e, context);
      }
      return;
    }
    PipelineDocument doc = new PipelineDocument();
    // The empty prefix leaves top-level names unchanged.
    addFields(doc, "", object, settings);
    // The id is the text of the first value, so {"id": 7} with id field "id" gives id "7".
    if (settings.getIdField() != null && doc.hasField(settings.getIdField())) {
      doc.setId(String.valueOf(doc.getFirstFieldValue(settings.getIdField())));
    }
    parsed.mark();
    emitter.emitDocument(doc, context);
  }

  private void addFields(PipelineDocument doc, String prefix, Map<?, ?> object, JsonParserStageConfig settings) {
    object.forEach((name, value) -> addValue(doc, prefix + name, value, settings));
  }

  private void addValue(PipelineDocument doc, String name, Object value, JsonParserStageConfig settings) {
    // Exclusions match the full path, such as "a.b", or "tags.0" under INDEXED.
    if (settings.getExcludedFields().contains(name) || (value == null && settings.isSkipNulls())) {
      return;
    }
    // With flattening on, {"a": {"b": 1}} gives field "a.b" with value 1.
    if (value instanceof Map && settings.isFlatten()) {
      addFields(doc, name + ".", (Map<?, ?>) value, settings);
    } else if (value instanceof List) {
      // Under MULTIVALUED, "tags": [1, 2] adds two values to "tags"; under INDEXED it gives
      // "tags.0" and "tags.1". Nested arrays recurse in the same way.
      List<?> items = (List<?>) value;
      for (int i = 0; i < items.size(); i++) {
        addValue(doc, settings.getListHandling() == JsonParserStageConfig.ListHandling.MULTIVALUED ? name : name + "." + i,
            items.get(i), settings);
      }
    } else if (value instanceof Map) {
      try {
        doc.addField(name, MAPPER.writeValueAsString(value));
      } catch (IOException e) {
        // The error is wrapped because this runs inside the forEach lambda of addFields, which
        // cannot throw a checked exception.
        throw new IllegalStateException(e);
      }
    } else {
      doc.addField(name, value);
    }
  }
}
