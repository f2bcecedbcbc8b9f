/*
 * Makes a NoSuchElementException with the given message for the caller to throw; the class is
 * never instantiated.
 */
package com.ixsadex.fusion.plugin.exceptions;

import java.util.NoSuchElementException;

public class PluginManagerExceptions {

  private PluginManagerExceptions() {
  }

  public static NoSuchElementException notFoundError(String message) {
    return new NoSuchElementException(message);
  }
}
