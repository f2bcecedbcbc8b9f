package com.ixsadex.fusion.connector.plugin.api.plugin;

/**
 * The entry class of a connector plug-in, which the host loads by its name.
 */
public interface ConnectorPluginProvider {

  /**
   * Returns the plug-in's parts: its config class, its fetchers by name and its validator.
   */
  ConnectorPlugin get();
}
