/*
 * One change event for an object: its type, the object's id and the candidate to emit for it.
 */
package com.ixsadex.connectors.components.events;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;

public interface EventContext {

  EventType type();

  String objectId();

  TypedCandidate candidate();

  enum EventType {
    PARTIAL_INDEX,
    FULL_INDEX,
    DELETE,
    NO_SUPPORTED,
    UNKNOWN
  }
}
