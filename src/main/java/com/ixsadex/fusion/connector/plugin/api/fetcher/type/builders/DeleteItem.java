package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import java.util.Map;
import java.util.Set;

/**
 * The removal of an item, or of the items a query matches, from the index.
 */
public interface DeleteItem {

  interface Emitter {
    Emitter withConditions(Set<String> conditions);

    /**
     * Removes the items the query matches rather than only the emitter's id.
     */
    Emitter withQuery(Map<String, Object> query, boolean matchAll);

    void emit();
  }
}
