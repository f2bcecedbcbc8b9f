/*
 * Describes a delete of access-control entries by id and query, with conditions, optional cascade
 * and reference removal in the inbound and outbound directions, a depth limit for each, and a
 * skipDelete flag.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public interface TypedDeleteAccessControl extends Identifiable {
  default Set<String> conditions() {
    return Collections.emptySet();
  }

  Map<String, Object> query();

  default boolean matchAll() {
    return true;
  }

  /**
   * All cascade and reference flags default to false, as does skipDelete, and both depth limits
   * default to -1, so no extra behaviour applies unless overridden.
   */
  default boolean deleteInCascadeFromOutbound() {
    return false;
  }

  default boolean deleteInCascadeFromInbound() {
    return false;
  }

  default int outboundDepthLimit() {
    return -1;
  }

  default boolean deleteReferenceFromOutbound() {
    return false;
  }

  default boolean deleteReferenceFromInbound() {
    return false;
  }

  default int inboundDepthLimit() {
    return -1;
  }

  default boolean skipDelete() {
    return false;
  }
}
