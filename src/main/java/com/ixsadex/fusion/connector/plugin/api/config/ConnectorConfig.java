package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;

/**
 * The configuration of one data source of a connector plug-in: its id and its properties.
 */
public interface ConnectorConfig<P extends ConnectorPluginProperties> extends Model {

  String id();

  /**
   * Typed by each plug-in's own properties class.
   */
  P properties();
}
