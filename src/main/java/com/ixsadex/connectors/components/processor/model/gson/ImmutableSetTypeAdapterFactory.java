package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableSet;
import com.google.gson.InstanceCreator;

import java.util.Set;
import java.util.LinkedHashSet;

/**
 * Reads {@link ImmutableSet}s.
 */
public class ImmutableSetTypeAdapterFactory extends ImmutableCollectionTypeAdapterFactory {

  public ImmutableSetTypeAdapterFactory() {
    // Duplicates are already removed by the mutable set before the copy.
    super(ImmutableSet.class, value -> ImmutableSet.copyOf((Set<?>) value));
  }

  /**
   * The mutable set that Gson fills in place of an {@link ImmutableSet}.
   */
  public static InstanceCreator<Object> newCreator() {
    // LinkedHashSet keeps the order of first appearance in the JSON.
    return type -> new LinkedHashSet<>();
  }
}
