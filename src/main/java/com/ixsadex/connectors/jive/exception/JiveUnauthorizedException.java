/*
 * JiveException subtype that JiveClientHelper.executeRequest catches to refresh the OAuth token
 * and retry a request once; it may carry a cause.
 */
package com.ixsadex.connectors.jive.exception;

public class JiveUnauthorizedException extends JiveException {

  private static final long serialVersionUID = -6070218817656307446L;

  public JiveUnauthorizedException(String message) {
    super(message);
  }

  public JiveUnauthorizedException(String message, Throwable e) {
    super(message, e);
  }
}
