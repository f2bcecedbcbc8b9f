package com.ixsadex.connectors.security;

/**
 * A user or group that access to documents is granted to.
 */
public interface Principal {

  /**
   * Returns the name that identifies this user or group.
   */
  String getName();
}
