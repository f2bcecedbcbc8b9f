package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * The parts that security filters are built of.
 */
public class SecurityFilterConstants {

  /**
   * One field's clause: the field and its escaped value.
   */
  public static final String FIELD_FORMAT = "%s:%s";

  /**
   * Holds constants only. The private constructor blocks instances.
   */
  private SecurityFilterConstants() {
  }
}
