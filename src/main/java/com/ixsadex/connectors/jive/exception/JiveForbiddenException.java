/*
 * Checked JiveException subtype that carries only a message, so callers can catch it separately.
 */
package com.ixsadex.connectors.jive.exception;

public class JiveForbiddenException extends JiveException {
  private static final long serialVersionUID = 8925510298620907469L;

  public JiveForbiddenException(String message) {
    super(message);
  }
}
