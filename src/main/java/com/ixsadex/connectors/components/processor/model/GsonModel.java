package com.ixsadex.connectors.components.processor.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ixsadex.connectors.components.processor.model.gson.AnnotationExclusionStrategy;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableListTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableMapTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableSetTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.MapBuilderHelper;
import com.ixsadex.connectors.components.processor.model.gson.MapMetadataDeserializer;
import com.ixsadex.connectors.components.processor.model.gson.MetadataFieldNamingStrategy;
import com.ixsadex.connectors.components.processors.IncompatibleDataInput;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ryanharter.auto.value.gson.GenerateTypeAdapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom JSON model driven by Gson
 *
 * <p>Converts {@link TypedInput} into Metadata and fields maps and back.
 * </p>
 *
 * <p>
 *   Use {@link #gsonBuilder()} to get a {@link GsonBuilder} preconfigured with the TypeAdapters
 *   required to handle inputs correctly.
 * </p>
 */
public class GsonModel {

  private static final Logger logger = LoggerFactory.getLogger(GsonModel.class);

  /**
   * Type token for a generic string-keyed map; adapters registered under it decide how every
   * metadata and fields map is read.
   */
  private static final Type METADATA_TYPE = new TypeToken<Map<String, Object>>() {
  }.getType();

  /**
   * Shared base for every Gson here: the Immutable collection factories plus a creator for each,
   * so Gson can both read and build Guava immutable types.
   */
  private static GsonBuilder genericBuilder() {
    return new GsonBuilder()
        .registerTypeAdapterFactory(new ImmutableMapTypeAdapterFactory())
        .registerTypeAdapter(ImmutableMap.class, ImmutableMapTypeAdapterFactory.newCreator())
        .registerTypeAdapterFactory(new ImmutableSetTypeAdapterFactory())
        .registerTypeAdapter(ImmutableSet.class, ImmutableSetTypeAdapterFactory.newCreator())
        .registerTypeAdapterFactory(new ImmutableListTypeAdapterFactory())
        .registerTypeAdapter(ImmutableList.class, ImmutableListTypeAdapterFactory.newCreator())
        .registerTypeAdapter(METADATA_TYPE, MapMetadataDeserializer.create())
        .registerTypeAdapterFactory(GenerateTypeAdapter.FACTORY)
        ;
  }

  /**
   * Metadata key holding the fully qualified class name of the input; of(Map) loads that class by
   * reflection to pick the target type.
   */
  private static final String ITEM_TYPE = "_input_type_";

  /**
   * Contains all required information to compose Task to send to data source
   */
  public interface TypedInput {

    /**
     * Input ID used in Pipeline
     *
     * @return ID
     */
    String inputId();

    /**
     * Converts {@link TypedInput} to {@link MapBuilder} consumer which will be used for Pipeline Document metadata
     *
     * @return {@link Consumer} with {@link MapBuilder}
     */
    default Consumer<MapBuilder> toItemMetadata() {
      // Metadata keeps the type marker so the input can be rebuilt later, while "id" is dropped.
      Map<String, Object> metadata = MetadataHelper.typedMap(this);
      return MapBuilderHelper.toMapBuilder(metadata);
    }

    /**
     * Make {@link MapBuilder} consumer to copy all fields from TypedInput to PipelineDoc
     *
     * @return Map builder
     */
    default Consumer<MapBuilder> toItemFields() {
      // The fields Gson skips members picked out by the exclusion strategy, and the result has
      // "id" and the type marker removed.
      Map<String, Object> fields = FieldsHelper.toFields(FieldsHelper.serializeWithExclude(this), Collections.emptyMap());
      return MapBuilderHelper.toMapBuilder(fields);
    }


    /**
     * Make {@link MapBuilder} consumer to copy all fields from TypedInput to PipelineDoc and additional object fields
     *
     * @param source additional source
     * @return Map builder
     */
    default Consumer<MapBuilder> toItemFields(Object source) {
      Map<String, Object> fields = FieldsHelper.toFields(FieldsHelper.serializeWithExclude(this),
          FieldsHelper.serializeWithExclude(source));
      return MapBuilderHelper.toMapBuilder(fields);
    }

    /**
     * Make {@link MapBuilder} consumer to copy all fields from TypedInput to PipelineDoc and additional map
     *
     * @param source additional map
     * @return Map builder
     */
    default Consumer<MapBuilder> toItemFields(Map<String, Object> source) {
      Map<String, Object> fields = FieldsHelper.toFields(FieldsHelper.serializeWithExclude(this), source);
      return MapBuilderHelper.toMapBuilder(fields);
    }

    /**
     * Make {@link MapBuilder} consumer to copy all fields from TypedInput to PipelineDoc and additional object fields and map
     *
     * @param source additional source fields
     * @param sourceMap Additional fields
     * @return Map builder
     */
    default Consumer<MapBuilder> toItemFields(Object source, Map<String, Object> sourceMap) {
      Map<String, Object> fields = FieldsHelper.toFields(FieldsHelper.serializeWithExclude(this),
          FieldsHelper.serializeWithExclude(source));

      // Entries are layered in order (this input, then source, then sourceMap), so a later key
      // with the same name overwrites an earlier one.
      return MapBuilderHelper.toMapBuilder(FieldsHelper.toFields(fields, sourceMap));
    }

  }

  /**
   * Parse {@link FetchInput} into {@link TypedInput}
   * @param input item
   * @return parsed {@link TypedInput}
   */
  public static TypedInput of(FetchInput input) {
    // Check if initial (not from CrawlDB)
    if (!input.hasId()) {
      // An input without an ID did not come from CrawlDB, so there is no metadata to parse.
      return new InitialInput();
    }

    // Any parse failure, including an unknown class name, gives an IncompatibleDataInput that
    // carries the error, and nothing is thrown to the caller.
    try {
      return of(input.getMetadata());
    } catch (Exception e) {
      logger.error("Input={} failed while parsing", input.getId(), e);

      String message = String.format("Error message: %s. Cause: %s",
          "Incompatible data in CrawlDB, please clear CrawlDB collection and crawl from scratch",
          e.getMessage());

      return IncompatibleDataInput.builder()
          .inputId(input.getId())
          .error(message)
          .build();
    }

  }


  /**
   * Parse Map into TypedInput according to type defined at Map instance
   *
   * @param raw parsed map
   * @return Item from map according to class instruction
   */
  @VisibleForTesting
  public static TypedInput of(Map<String, Object> raw) throws ClassNotFoundException {
    // A null map is treated as empty, so it fails below with the missing-marker message.
    if (raw == null) {
      raw = new HashMap<>();
    }

    String rawType = (String) raw.get(ITEM_TYPE);

    if (rawType == null) {
      throw new IllegalArgumentException("Metadata without " + ITEM_TYPE);
    }

    logger.trace("Item raw.type={}", rawType);

    // The named class must be on the classpath; an unknown name throws ClassNotFoundException, and
    // a class that is not a TypedInput only fails later when it is used as one.
    @SuppressWarnings("unchecked") Class<? extends TypedInput> itemClass = (Class<? extends TypedInput>) Class.forName(rawType);
    logger.debug("Item type={} from raw={}", itemClass.getSimpleName(), rawType);
    return MetadataHelper.mapToTypedInput(raw, itemClass);
  }

  private static class MetadataHelper {
    /**
     * The metadata Gson renames fields through the naming strategy and flattens nested values
     * through TypedInputAdapter, so it has to be used for both writing and reading the same data.
     */
    private final static Gson METADATA_GSON = metadataBuilder().create();

    static GsonBuilder metadataBuilder() {
      return genericBuilder()
          .setFieldNamingStrategy(new MetadataFieldNamingStrategy())
          .registerTypeAdapterFactory(new TypedInputAdapterFactory())
          .registerTypeAdapter(METADATA_TYPE, MapMetadataDeserializer.create());
    }

    static <T extends TypedInput> T mapToTypedInput(String raw, Class<T> clazz) {
      return METADATA_GSON.fromJson(raw, clazz);
    }

    /**
     * Converts map to object
     *
     * @param raw raw data map
     * @param clazz class to parse into
     * @param <T> type
     * @return created object
     */
    static <T extends TypedInput> T mapToTypedInput(Map<String, Object> raw, Class<T> clazz) {
      return toMap(raw, clazz);
    }

    static <T> T toMap(Map<String, Object> map, Class<T> clazz) {
      // The map is turned into a JSON tree and then read back, so it passes through the same
      // adapters as serialized metadata.
      return METADATA_GSON.fromJson(METADATA_GSON.toJsonTree(map), clazz);
    }

    static <T> Map<String, Object> serialize(T model) {
      JsonElement jsonElement = METADATA_GSON.toJsonTree(model);
      Map<String, Object> m = METADATA_GSON.fromJson(jsonElement, METADATA_TYPE);
      logger.trace("Serializing metadata fields type={}, map={}", model.getClass().getSimpleName(), m);
      return m;
    }

    static <T extends TypedInput> Map<String, Object> typedMap(T model) {
      Map<String, Object> item = serialize(model);

      // A type marker already set by the model is kept; otherwise the binary class name is
      // used, which Class.forName can load for top-level and nested classes alike.
      if (!item.containsKey(ITEM_TYPE)) {
        item.put(ITEM_TYPE, model.getClass().getName());
      }

      item.remove("id");

      logger.trace("Serializing object type={}, map={}", model.getClass().getSimpleName(), item);

      return item;
    }
  }


  private static class FieldsHelper {

    static GsonBuilder fieldsBuilder() {
      return genericBuilder().setExclusionStrategies(new AnnotationExclusionStrategy());
    }

    private static final Gson FIELDS_GSON = fieldsBuilder().create();

    static <T> Map<String, Object> serializeWithExclude(T model) {
      Map<String, Object> m = FIELDS_GSON.fromJson(FIELDS_GSON.toJsonTree(model), METADATA_TYPE);
      logger.trace("Serializing fields type={}, map={}", model.getClass().getSimpleName(), m);
      return m;
    }


    static Map<String, Object> toFields(Map<String, Object> fields, Map<String, Object> additionalFields) {
      // Records the host that handled the item
      fields.put("crawlHostname", HostnameHelper.HOST_NAME);

      if (additionalFields != null) {
        fields.putAll(additionalFields);
      }

      // Removed after merging, so "id" and the type marker never appear in fields, even when the
      // additional fields contain them.
      fields.remove("id");

      fields.remove(ITEM_TYPE);

      return fields;
    }
  }

  static class TypedInputAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // Returning null lets Gson fall through to other factories for any type that is not a
      // TypedInput.
      if (!TypedInput.class.isAssignableFrom(type.getRawType())) {
        return null;
      }

      TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
      // The delegate is the adapter Gson would have used without this factory, so the flattening
      // below does not call itself again.
      TypeAdapter<TypedInput> delegate = (TypeAdapter<TypedInput>) gson.getDelegateAdapter(this, type);
      return (TypeAdapter<T>) new TypedInputAdapter(elementAdapter, delegate);
    }
  }


  /**
   * Converts <strong>TypedInput</strong> to JSON and back
   * <p>
   * Nested objects and arrays of an input are written as JSON strings carrying a marker
   * ({@code _inner_object_} or {@code _inner_array_}). On reading, strings with a marker are parsed back
   * into objects or arrays, the marker is removed, and the result is passed to the standard adapter (delegate).
   * </p>
   */
  static class TypedInputAdapter extends TypeAdapter<TypedInput> {

    private static final String INNER_OBJECT_TYPE = "_inner_object_";
    private static final String INNER_ARRAY_TYPE = "_inner_array_";
    private static final JsonPrimitive INNER_OBJECT_PRIMITIVE = new JsonPrimitive(INNER_OBJECT_TYPE);
    private static final JsonPrimitive INNER_ARRAY_PRIMITIVE = new JsonPrimitive(INNER_ARRAY_TYPE);

    private final TypeAdapter<JsonElement> elementAdapter;
    private final TypeAdapter<TypedInput> delegate;

    TypedInputAdapter(TypeAdapter<JsonElement> elementAdapter, TypeAdapter<TypedInput> delegate) {
      this.elementAdapter = elementAdapter;
      this.delegate = delegate;
    }

    @Override
    public void write(final JsonWriter out, final TypedInput value) throws IOException {
      final JsonElement tree = delegate.toJsonTree(value);
      final JsonObject typed = tree.getAsJsonObject();

      // Make a copy to avoid concurrent modification
      final Set<Map.Entry<String, JsonElement>> elements = new HashSet<>(typed.entrySet());
      for (Map.Entry<String, JsonElement> entry : elements) {
        // Only top-level values are flattened; for example {"a":{"b":1}} is written as
        // {"a":"{\"b\":1,\"_inner_object_\":\"_inner_object_\"}"}.
        if (entry.getValue().isJsonObject()) { // If value is object we need to extract object into String
          final JsonObject innerObject = entry.getValue().getAsJsonObject();
          innerObject.add(INNER_OBJECT_TYPE, INNER_OBJECT_PRIMITIVE);
          final String inner = elementAdapter.toJson(innerObject);
          typed.add(entry.getKey(), new JsonPrimitive(inner));
        } else if (entry.getValue().isJsonArray()) { // Arrays are also stored as String
          final JsonArray innerArray = entry.getValue().getAsJsonArray();
          // The marker is added as an extra last element; ["x"] becomes the string
          // "[\"x\",\"_inner_array_\"]".
          innerArray.add(INNER_ARRAY_PRIMITIVE);
          final String inner = elementAdapter.toJson(innerArray);
          typed.add(entry.getKey(), new JsonPrimitive(inner));
        }
      }
      elementAdapter.write(out, tree);
    }

    @Override
    @SuppressWarnings("unchecked")
    public TypedInput read(final JsonReader in) throws IOException {
      final JsonElement tree = elementAdapter.read(in);
      final JsonObject typed = tree.getAsJsonObject();

      // We use a copy of entries to avoid concurrent modification
      final Set<Map.Entry<String, JsonElement>> elements = new HashSet<>(typed.entrySet());
      for (Map.Entry<String, JsonElement> entry : elements) {
        // Markers are found by substring search, so any string value that merely contains a marker
        // text is also parsed as JSON.
        if (entry.getValue().isJsonPrimitive()) { // Here we need to collapse objects
          final JsonPrimitive innerObject = entry.getValue().getAsJsonPrimitive();

          if (!innerObject.isString()) continue; // We handle only Strings

          final String inner = innerObject.getAsString();
          // The object marker is checked first, so a string holding both markers is read back as
          // an object.
          if (inner.contains(INNER_OBJECT_TYPE)) { // Restore the object and drop the marker
            final JsonElement realObject = elementAdapter.fromJson(inner);
            realObject.getAsJsonObject().remove(INNER_OBJECT_TYPE);
            typed.add(entry.getKey(), realObject);
            continue;
          }
          if (inner.contains(INNER_ARRAY_TYPE)) { // Here we need to remove extra fake element in array
            final JsonElement realObject = elementAdapter.fromJson(inner);
            // Removes only the first element equal to the marker.
            realObject.getAsJsonArray().remove(INNER_ARRAY_PRIMITIVE);
            typed.add(entry.getKey(), realObject);
          }

        }
      }
      return delegate.fromJsonTree(tree);
    }
  }

  /**
   * Returns the base builder without the metadata naming or flattening, for callers that need the
   * immutable collection support.
   */
  public static GsonBuilder gsonBuilder() {
    return genericBuilder();
  }
}
