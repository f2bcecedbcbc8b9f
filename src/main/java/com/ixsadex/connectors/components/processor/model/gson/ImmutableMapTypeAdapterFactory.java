package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableMap;
import com.google.gson.InstanceCreator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads {@link ImmutableMap}s.
 */
public class ImmutableMapTypeAdapterFactory extends ImmutableCollectionTypeAdapterFactory {

  public ImmutableMapTypeAdapterFactory() {
    // copyOf keeps the insertion order but throws on null keys or values.
    super(ImmutableMap.class, value -> ImmutableMap.copyOf((Map<?, ?>) value));
  }

  /**
   * The mutable map that Gson fills in place of an {@link ImmutableMap}.
   */
  public static InstanceCreator<Object> newCreator() {
    // LinkedHashMap keeps the JSON key order for the copy.
    return type -> new LinkedHashMap<>();
  }
}
