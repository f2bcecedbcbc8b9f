/*
 * Describes an item to skip by its id, with optional fields that add nothing by default and a set
 * of condition names that defaults to empty.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

public interface TypedSkip extends Identifiable {

  default Consumer<MapBuilder> fields() {
    return m -> {
    };
  }

  default Set<String> conditions() {
    return Collections.emptySet();
  }
}
