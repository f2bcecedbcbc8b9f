/*
 * Describes a candidate item sent to a target phase; implementations must give parent id, target
 * phase and metadata.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public interface TypedCandidate extends Identifiable {

  default Consumer<MapBuilder> fields() {
    return m -> {
    };
  }

  /**
   * Defaults: lastModified and signature are 0, the item is transient, the affinity key is an
   * empty string, and it is not a leaf.
   */
  default long lastModified() {
    return 0;
  }

  String parentId();

  String targetPhase();

  default long signature() {
    return 0;
  }

  default boolean isTransient() {
    return true;
  }

  default String affinityKey() {
    return "";
  }

  default boolean isLeafNode() {
    return false;
  }

  Consumer<MapBuilder> metadata();
}
