/*
 * Describes an access-control entry to emit: its id, required metadata, optional fields, inbound
 * and outbound link lists, optional DN, SAM, SID and UPN identifiers, and whether it is a leaf
 * node.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface TypedAccessControl extends Identifiable {

  default Consumer<MapBuilder> fields() {
    return m -> {
    };
  }

  /**
   * Both link lists default to empty and each identifier to Optional.empty, so implementations
   * override only what they know.
   */
  default List<String> inbounds() {
    return Collections.emptyList();
  }

  default List<String> outbounds() {
    return Collections.emptyList();
  }

  default Optional<String> withDN() {
    return Optional.empty();
  }

  default Optional<String> withSAM() {
    return Optional.empty();
  }

  default Optional<String> withSID() {
    return Optional.empty();
  }

  default Optional<String> withUPN() {
    return Optional.empty();
  }

  /**
   * Defaults to a leaf, unlike TypedCandidate whose default is false.
   */
  default boolean isLeafNode() {
    return true;
  }

  Consumer<MapBuilder> metadata();

}
