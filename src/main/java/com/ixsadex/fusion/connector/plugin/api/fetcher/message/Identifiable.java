package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

/**
 * An item known by its id.
 */
public interface Identifiable {

  /**
   * Id by which the host refers to the item.
   */
  String getId();
}
