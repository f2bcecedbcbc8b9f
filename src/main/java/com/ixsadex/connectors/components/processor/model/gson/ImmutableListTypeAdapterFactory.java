package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableList;
import com.google.gson.InstanceCreator;

import java.util.List;
import java.util.ArrayList;

/**
 * Reads {@link ImmutableList}s.
 */
public class ImmutableListTypeAdapterFactory extends ImmutableCollectionTypeAdapterFactory {

  public ImmutableListTypeAdapterFactory() {
    // Any ImmutableList subtype is read back as a plain ImmutableList. copyOf throws on null
    // elements.
    super(ImmutableList.class, value -> ImmutableList.copyOf((List<?>) value));
  }

  /**
   * The mutable list that Gson fills in place of an {@link ImmutableList}.
   */
  public static InstanceCreator<Object> newCreator() {
    // ArrayList keeps the JSON order, and copyOf preserves that order.
    return type -> new ArrayList<>();
  }
}
