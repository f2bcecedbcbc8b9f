package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import java.util.Set;

/**
 * An item left out of the index, with the conditions that made it so.
 */
public interface SkipItem {

  interface Emitter {
    Emitter withConditions(Set<String> conditions);

    void emit();
  }
}
