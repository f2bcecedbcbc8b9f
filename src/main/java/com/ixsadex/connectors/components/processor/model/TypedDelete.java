/*
 * Describes a delete request by id and a required query map; conditions default to empty and
 * matchAll to true.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public interface TypedDelete extends Identifiable {
  default Set<String> conditions() {
    return Collections.emptySet();
  }

  Map<String, Object> query();

  default boolean matchAll() {
    return true;
  }
}
