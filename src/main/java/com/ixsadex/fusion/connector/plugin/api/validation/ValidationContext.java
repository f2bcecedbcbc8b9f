package com.ixsadex.fusion.connector.plugin.api.validation;

/**
 * How far a validation goes.
 */
public interface ValidationContext {

  /**
   * True when the validation may connect to the source and try the configuration.
   */
  boolean isRun();
}
