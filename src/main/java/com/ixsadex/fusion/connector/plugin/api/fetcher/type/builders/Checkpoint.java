package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import java.util.function.Consumer;

/**
 * A point the next crawl of the data source starts from: the host fetches it again then.
 */
public interface Checkpoint {

  /**
   * Each call returns the emitter for chaining, and emit ends the chain.
   */
  interface Emitter {
    Emitter withParentId(String parentId);

    Emitter withTargetPhase(String targetPhase);

    Emitter metadata(Consumer<MapBuilder> metadata);

    void emit();
  }
}
