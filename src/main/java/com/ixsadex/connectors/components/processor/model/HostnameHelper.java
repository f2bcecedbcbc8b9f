package com.ixsadex.connectors.components.processor.model;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The name of the host that fetches, recorded in the fields of what it emits.
 */
final class HostnameHelper {

  /**
   * Resolved once, when the class loads. A failed lookup gives "localhost" instead of throwing.
   */
  static final String HOST_NAME = hostName();

  private HostnameHelper() {
  }

  private static String hostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }
}
