/*
 * Describes a document to emit without binary content: required metadata and parent id, optional
 * fields, and allow and deny ACL lists that default to empty.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public interface TypedDocument extends Identifiable {
  Consumer<MapBuilder> metadata();

  /**
   * The default consumer adds nothing to the builder.
   */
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
}
