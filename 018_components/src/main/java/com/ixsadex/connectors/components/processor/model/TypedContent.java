/*
 * Describes a document to emit together with binary content: metadata and optional fields as
 * MapBuilder consumers, the parent id, allow and deny ACLs that default to empty, and a supplier
 * for the content stream.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface TypedContent extends Identifiable {

  Consumer<MapBuilder> metadata();

  default Consumer<MapBuilder> fields() {
    return m -> {
    };
  }

  String parentId();

  default List<String> acls() {
    return Collections.emptyList();
  }

  default List<String> denyAcls() {
    return Collections.emptyList();
  }

  Supplier<InputStream> getInputStreamSupplier();

  /**
   * Falls back to the item id when no separate resource name is given.
   */
  default String resourceName() {
    return getId();
  }
}
