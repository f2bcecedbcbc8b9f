/*
 * Checked JiveException subtype that carries only a message, so callers can catch it separately.
 */
package com.ixsadex.connectors.jive.exception;

public class JiveNotFoundException extends JiveException {
  private static final long serialVersionUID = -5431474832944913618L;

  public JiveNotFoundException(String message) {
    super(message);
  }
}
