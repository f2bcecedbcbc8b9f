/*
 * Holds the fixed version and joins it to service names, so "index" becomes "index-1.0".
 */
package com.ixsadex.apollo.common;

/**
 * The version of this program.
 */
public class Version {

  public static final String VERSION = "1.0";

  private Version() {
  }

  public static String getServiceNameWithVersion(String serviceName) {
    return serviceName + "-" + VERSION;
  }
}
