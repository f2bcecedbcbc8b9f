/*
 * A checked exception of the connectors, built from a message, a cause or both.
 */
package com.ixsadex.connectors.exception;

public class ConnectorException extends Exception {

  public ConnectorException(String message) {
    super(message);
  }

  public ConnectorException(Throwable cause) {
    super(cause);
  }

  public ConnectorException(String message, Throwable cause) {
    super(message, cause);
  }
}
