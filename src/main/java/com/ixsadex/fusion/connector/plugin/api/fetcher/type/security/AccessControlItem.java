package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.List;
import java.util.function.Consumer;

/**
 * A node of the access control graph (a user or a group) with its edges: the ids it belongs to
 * (outbound) and the ids that belong to it (inbound).
 */
public interface AccessControlItem {

  /**
   * Edges are added in bulk through the addAll methods. Each call returns the emitter, and emit
   * ends the chain.
   */
  interface Emitter {
    Emitter metadata(Consumer<MapBuilder> metadata);

    Emitter fields(Consumer<MapBuilder> fields);

    Emitter addAllInbound(List<String> inbound);

    Emitter addAllOutbound(List<String> outbound);

    Emitter withIsLeafNode(boolean leafNode);

    void emit();
  }
}
