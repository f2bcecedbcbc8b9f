/*
 * Checked JiveException subtype that carries only a message, so callers can catch it apart from
 * other Jive failures.
 */
package com.ixsadex.connectors.jive.exception;

public class JiveBadRequestException extends JiveException {

  private static final long serialVersionUID = 4777513947990357391L;

  public JiveBadRequestException(String message) {
    super(message);
  }
}
