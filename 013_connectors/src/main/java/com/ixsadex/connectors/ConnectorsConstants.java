package com.ixsadex.connectors;

public class ConnectorsConstants {

  private ConnectorsConstants() {}

  /**
   * Service name for the classic connectors; a string constant, so renaming it changes every place
   * that matches on this value.
   */
  public static final String CLASSIC_SERVICE_NAME = "connectors-classic";
}
