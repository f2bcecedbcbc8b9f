package com.ixsadex.connectors.servicenow.exception;

/**
 * A ServiceNow call that failed or answered what cannot be used.
 */
public class ServiceNowException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Only a message is kept; no cause or HTTP status travels with it.
   */
  public ServiceNowException(String message) {
    super(message);
  }
}
