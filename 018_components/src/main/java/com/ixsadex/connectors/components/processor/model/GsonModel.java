/*
 * Converts connector inputs between typed Java objects and the string-keyed maps stored as item
 * metadata and fields, using Gson. toItemMetadata stores an input's class name under _input_type_
 * and its JSON under _input_object_. of reads that pair back, loads the class by name and rebuilds
 * the object. The toItemFields variants flatten one or two objects into a plain field map, minus
 * annotation-excluded fields and bookkeeping keys. Both Gson instances live in
 * ItemHelperSerializer and share the adapters set up in genericBuilder.
 */
package com.ixsadex.connectors.components.processor.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.connectors.components.processor.model.gson.AnnotationExclusionStrategy;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableListTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableMapTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableSetTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.LWFieldNamingStrategy;
import com.ixsadex.connectors.components.processor.model.gson.MapBuilderHelper;
import com.ixsadex.connectors.components.processor.model.gson.MapMetadataDeserializer;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.connectors.components.processors.NotFoundInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ryanharter.auto.value.gson.GenerateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonModel {

  private static final Logger logger = LoggerFactory.getLogger(GsonModel.class);

  private static final String ITEM_TYPE = "_input_type_";
  private static final String ITEM_OBJECT = "_input_object_";

  public interface TypedInput {
    String inputId();

    /**
     * The map written here holds both keys that of(Map) looks for, so an input stored this way can
     * be rebuilt later from the item's metadata.
     */
    default Consumer<MapBuilder> toItemMetadata() {
      final Map<String, Object> metadata = ItemHelperSerializer.typedMap(this);
      return MapBuilderHelper.toMapBuilder(metadata);
    }

    default Consumer<MapBuilder> toItemFields() {
      final Map<String, Object> fields = ItemHelperSerializer.toFields(
          ItemHelperSerializer.serializeWithExclude(this)
          , Collections.emptyMap());
      return MapBuilderHelper.toMapBuilder(fields);
    }

    /**
     * Fields of other are merged over those of this object, so on a shared key the value from
     * other wins.
     */
    default Consumer<MapBuilder> toItemFields(Object other) {
      final Map<String, Object> fields = ItemHelperSerializer.toFields(
          ItemHelperSerializer.serializeWithExclude(this)
          , ItemHelperSerializer.serializeWithExclude(other));
      return MapBuilderHelper.toMapBuilder(fields);
    }

    default Consumer<MapBuilder> toItemFields(Map<String, Object> additionalFields) {
      final Map<String, Object> fields = ItemHelperSerializer.toFields(
          ItemHelperSerializer.serializeWithExclude(this)
          , additionalFields);
      return MapBuilderHelper.toMapBuilder(fields);
    }

    /**
     * Precedence is additionalFields over other over this, because toFields runs twice and each
     * pass overwrites with putAll; additionalFields can still override crawlHostname after the
     * second pass sets it again.
     */
    default Consumer<MapBuilder> toItemFields(Object other, Map<String, Object> additionalFields) {
      final Map<String, Object> fields = ItemHelperSerializer.toFields(
          ItemHelperSerializer.serializeWithExclude(this)
          , ItemHelperSerializer.serializeWithExclude(other));
      return MapBuilderHelper.toMapBuilder(ItemHelperSerializer.toFields(fields, additionalFields));
    }
  }

  /**
   * An input without an id yields an InitialInput. A missing type key (IllegalArgumentException)
   * or an unknown class name is logged and becomes a NotFoundInput carrying the id and the
   * exception message, so the caller gets an input object instead of an exception.
   */
  public static TypedInput of(final FetchInput input) {
    if (!input.hasId()) {
      return new InitialInput();
    }
    try {
      return of(input.getMetadata());
    } catch (ClassNotFoundException | IllegalArgumentException e) {
      logger.error("Input={} class not found", input.getId(), e);
      return NotFoundInput.builder()
          .inputId(input.getId())
          .error(e.getMessage())
          .build();
    }
  }

  @VisibleForTesting
  public static TypedInput of(Map<String, Object> raw) throws ClassNotFoundException {
    if (raw == null) {
      raw = new HashMap<>();
    }
    final String rawType = (String) raw.get(ITEM_TYPE);
    if (rawType == null) {
      throw new IllegalArgumentException("Metadata without " + ITEM_TYPE);
    }
    logger.trace("Item raw.type={}", rawType);
    final Class<? extends TypedInput> type = (Class<? extends TypedInput>) Class.forName(rawType);
    logger.debug("Item type={} from raw={}", type.getSimpleName(), rawType);
    // Prefer the serialized object; fall back to the raw metadata map
    final String rawObject = (String) raw.get(ITEM_OBJECT);
    if (rawObject == null) {
      return ItemHelperSerializer.mapToTypedInput(raw, type);
    }
    return ItemHelperSerializer.mapToTypedInput(rawObject, type);
  }

  private static class ItemHelperSerializer {
    /**
     * Must stay above the two Gson fields: static fields initialize in textual order, and both
     * builders register an adapter under this type, so they would otherwise see it still null.
     */
    private final static Type METADATA_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();
    /**
     * METADATA_GSON renames fields through LWFieldNamingStrategy and excludes nothing, because its
     * output must be parsed back into the object. FIELDS_GSON keeps default names but drops fields
     * matched by AnnotationExclusionStrategy.
     */
    private static final Gson METADATA_GSON = metadataBuilder().create();
    private static final Gson FIELDS_GSON = fieldsBuilder().create();

    static GsonBuilder metadataBuilder() {
      return genericBuilder()
          .setFieldNamingStrategy(new LWFieldNamingStrategy())
          .registerTypeAdapter(METADATA_TYPE, MapMetadataDeserializer.create());
    }

    /**
     * Each immutable Guava collection gets both a factory and a creator for its raw class.
     * Map<String,Object> is read through MapMetadataDeserializer. GenerateTypeAdapter.FACTORY
     * supplies generated adapters. A new builder is returned on each call, so adding settings
     * never changes the shared instances.
     */
    static GsonBuilder genericBuilder() {
      return new GsonBuilder()
          .registerTypeAdapterFactory(new ImmutableMapTypeAdapterFactory())
          .registerTypeAdapter(ImmutableMap.class, ImmutableMapTypeAdapterFactory.newCreator())
          .registerTypeAdapterFactory(new ImmutableSetTypeAdapterFactory())
          .registerTypeAdapter(ImmutableSet.class, ImmutableSetTypeAdapterFactory.newCreator())
          .registerTypeAdapterFactory(new ImmutableListTypeAdapterFactory())
          .registerTypeAdapter(ImmutableList.class, ImmutableListTypeAdapterFactory.newCreator())
          .registerTypeAdapter(METADATA_TYPE, MapMetadataDeserializer.create())
          .registerTypeAdapterFactory(GenerateTypeAdapter.FACTORY);
    }

    static GsonBuilder fieldsBuilder() {
      return genericBuilder().setExclusionStrategies(new AnnotationExclusionStrategy());
    }

    static <T extends TypedInput> T mapToTypedInput(final String raw, final Class<T> clazz) {
      return METADATA_GSON.fromJson(raw, clazz);
    }


    static <T extends TypedInput> T mapToTypedInput(final Map<String, Object> raw, final Class<T> clazz) {
      return toMap(raw, clazz);
    }

    /**
     * Converts through a JSON tree instead of a string. Keys must match the names produced by
     * LWFieldNamingStrategy.
     */
    static <T> T toMap(Map<String, Object> map, Class<T> clazz) {
      return METADATA_GSON.fromJson(METADATA_GSON.toJsonTree(map), clazz);
    }

    /**
     * Produces the model's JSON under _input_object_ and its canonical class name under
     * _input_type_; a top-level class a.b.Foo gives {_input_object_: "{...}", _input_type_:
     * "a.b.Foo"}.
     */
    static <T extends TypedInput> Map<String, Object> typedMap(final T model) {
      final Map<String, Object> item = new HashMap<>();
      item.put(ITEM_OBJECT, METADATA_GSON.toJson(model));
      if (!item.containsKey(ITEM_TYPE)) {
        item.put(ITEM_TYPE, model.getClass().getCanonicalName());
      }
      item.remove("id");
      logger.trace("Serializing object type={}, map={}", model.getClass().getSimpleName(), item);
      return item;
    }

    static <T> Map<String, Object> serialize(final T model) {
      final Map<String, Object> m = METADATA_GSON.fromJson(METADATA_GSON.toJsonTree(model), METADATA_TYPE);
      logger.trace("Serializing metadata fields type={}, map={}", model.getClass().getSimpleName(), m);
      return m;
    }

    /**
     * Same as serialize but through FIELDS_GSON, so annotated fields are dropped and original
     * names kept; the resulting map is then handed to toFields, which changes it in place.
     */
    static <T> Map<String, Object> serializeWithExclude(final T model) {
      final Map<String, Object> m = FIELDS_GSON.fromJson(FIELDS_GSON.toJsonTree(model), METADATA_TYPE);
      logger.trace("Serializing fields type={}, map={}", model.getClass().getSimpleName(), m);
      return m;
    }

    /**
     * Modifies and returns the given map. crawlHostname is set before additionalFields are merged,
     * so they can override it. The id, _input_type_ and _input_object_ keys are removed last, so
     * they never reach the output even if supplied. Example: {id: 1, name: x} with {crawlHostname:
     * h2} gives {name: x, crawlHostname: h2}.
     */
    static Map<String, Object> toFields(final Map<String, Object> fields, final Map<String, Object> additionalFields) {
      fields.put("crawlHostname", HostnameHelper.HOST_NAME);
      if (additionalFields != null) {
        fields.putAll(additionalFields);
      }
      fields.remove("id");
      fields.remove(ITEM_TYPE);
      fields.remove(ITEM_OBJECT);
      return fields;
    }
  }

  /**
   * Returns a new builder with the shared adapters, without the metadata naming strategy or the
   * field exclusion.
   */
  public static GsonBuilder gsonBuilder() {
    return ItemHelperSerializer.genericBuilder();
  }
}
