/*
 * Base checked exception for the Jive connector, carrying a message and optionally a cause; the
 * document helper wraps generation failures in it.
 */
package com.ixsadex.connectors.jive.exception;

public class JiveException extends Exception {
  private static final long serialVersionUID = 6380570135542306247L;

  public JiveException(String message) {
    super(message);
  }

  public JiveException(String message, Throwable e) {
    super(message, e);
  }
}
