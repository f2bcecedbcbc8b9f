package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public interface TypedInputStreamContent extends Identifiable {
  /**
   * Converts {@link TypedInputStreamContent} to {@link MapBuilder} consumer which will be used for Pipeline Document metadata
   *
   * @return {@link Consumer} with {@link MapBuilder}
   */
  Consumer<MapBuilder> metadata();

  /**
   * Make {@link MapBuilder} consumer for Pipeline Document fields; adds nothing by default
   *
   * @return Map builder
   */
  default Consumer<MapBuilder> fields() {
    // A no-op consumer, so by default no fields are added to the document.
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

  InputStream getInputStream();


  /**
   * @return Name of resource, the ID by default
   */
  default String resourceName() {
    // The resource name falls back to the ID unless this is overridden.
    return getId();
  }
}
