package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;

/**
 * The properties of a connector plug-in's configuration, which each plug-in extends with its own.
 */
public interface ConnectorPluginProperties extends Model {
}
