/*
 * Gathers the connector service name and directory paths in one class that cannot be instantiated,
 * taking most paths straight from ClassicConnectorsConstants so both sets of names resolve to the
 * same strings.
 */
package com.ixsadex.connectors;

import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;

import java.io.File;

public class ConnectorsConstants {

  private ConnectorsConstants() {}

  public static final String CLASSIC_SERVICE_NAME = "connectors-classic";

  public static final String CONNECTORS_DATA_DIR = ClassicConnectorsConstants.CONNECTORS_DATA_DIR;
  public static final String CONNECTORS_CRAWLDB_DIR = ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR;
  public static final String CONNECTORS_PLUGINS_DIR = ClassicConnectorsConstants.CONNECTORS_PLUGINS_DIR;
  public static final String CONNECTORS_RESOURCES_DIR = ClassicConnectorsConstants.CONNECTORS_RESOURCES_DIR;
  /**
   * Joins with File.separator, so where the separator is "/" an app dir of "a" yields
   * "a/bootstrap-plugins".
   */
  public static final String CONNECTORS_BOOTSTRAP_PLUGINS_DIR =
      ClassicConnectorsConstants.CONNECTORS_APP_DIR + File.separator + "bootstrap-plugins";
}
