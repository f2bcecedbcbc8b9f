/*
 * Makes a random 32-character hex id from a UUID with its hyphens removed.
 */
package com.ixsadex.connectors.utils;

import java.util.UUID;

public class RandomId {

  private RandomId() {
  }

  public static String create() {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
