package com.ixsadex.connectors.components.processor.model.gson;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Turns a map into the consumer that the emitters fill their fields or metadata with.
 */
public final class MapBuilderHelper {

  private MapBuilderHelper() {
  }

  public static Consumer<MapBuilder> toMapBuilder(Map<String, Object> map) {
    // The map is captured, not copied, so later changes to it show up in every merge.
    return builder -> builder.merge(map);
  }
}
