package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Contains all required information to compose Task to send to data source
 */
@Deprecated
public interface TypedContent extends Identifiable {
  /**
   * Converts {@link TypedContent} to {@link MapBuilder} consumer which will be used for Pipeline Document metadata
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
    // A no-op consumer, so the default adds no fields.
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
   * @return Name of resource, the ID by default
   */
  default String resourceName() {
    // By default the ID doubles as the resource name; override it when the two differ.
    return getId();
  }
}
