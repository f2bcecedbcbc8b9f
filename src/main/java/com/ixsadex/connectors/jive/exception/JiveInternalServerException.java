/*
 * Checked JiveException subtype that carries only a message, so callers can catch it apart from
 * other failures.
 */
package com.ixsadex.connectors.jive.exception;

public class JiveInternalServerException extends JiveException {
  private static final long serialVersionUID = 7176655301417197465L;

  public JiveInternalServerException(String message) {
    super(message);
  }

}
