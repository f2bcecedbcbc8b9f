package com.ixsadex.fusion.connector.plugin.api.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;

/**
 * A plug-in's check of a configuration before the host saves or runs it.
 */
public interface ValidationComponent {

  /**
   * An empty error list in the result means the configuration passed.
   */
  ConnectorConfigValidationResult validateConfig(ValidationContext context);
}
