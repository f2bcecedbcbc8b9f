package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

/**
 * An item to fetch later: the host hands it back to fetch with its id and metadata.
 */
public interface Candidate {

  /**
   * Chained builder: each call returns the emitter, and emit hands the candidate to the host.
   */
  interface Emitter {
    Emitter withIsLeafNode(boolean leafNode);

    /**
     * A transient candidate is fetched each time it is emitted, even under an id seen before.
     */
    Emitter withTransient(boolean transientItem);

    Emitter withAffinityKey(String affinityKey);

    Emitter withLastModified(long lastModified);

    Emitter withParentId(String parentId);

    Emitter withSignature(long signature);

    Emitter withTargetPhase(String targetPhase);

    /**
     * Metadata comes back with the candidate when the host fetches it.
     */
    Emitter metadata(Consumer<MapBuilder> metadata);

    Emitter fields(Consumer<MapBuilder> fields);

    void emit();
  }
}
