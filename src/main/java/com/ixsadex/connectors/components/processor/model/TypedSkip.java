package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Collections;
import java.util.Set;

/**
 * This message indicates that we should skip Item
 */
public interface TypedSkip extends Identifiable {
  /**
   * With no conditions given, the default is an empty set.
   */
  default Set<String> conditions() {
    return Collections.emptySet();
  }
}
