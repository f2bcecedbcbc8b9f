/*
 * Describes a checkpoint by id, parent id, target phase and metadata, all supplied by the
 * implementation.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public interface TypedCheckpoint extends Identifiable {
  String parentId();

  String targetPhase();

  Consumer<MapBuilder> metadata();
}
