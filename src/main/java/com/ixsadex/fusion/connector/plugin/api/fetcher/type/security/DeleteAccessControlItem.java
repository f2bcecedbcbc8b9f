package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import java.util.Map;
import java.util.Set;

/**
 * The removal of a node of the access control graph, and of what hangs on it.
 */
public interface DeleteAccessControlItem {

  /**
   * Each option returns the emitter so options can chain. Emit ends the chain and returns nothing.
   */
  interface Emitter {
    Emitter withConditions(Set<String> conditions);

    Emitter withQuery(Map<String, Object> query, boolean matchAll);

    Emitter withDeleteChildrenFromInbound(int depth);

    Emitter withDeleteChildrenFromOutbound(int depth);

    Emitter withDeleteInCascadeFromInbound();

    Emitter withDeleteInCascadeFromOutbound();

    Emitter withDeleteReferenceFromInbound();

    Emitter withDeleteReferenceFromOutbound();

    Emitter withSkipDeleteItem();

    void emit();
  }
}
