package com.ixsadex.connectors.salesforce.exception;

/**
 * A call of Salesforce's REST API that failed or answered what cannot be used.
 */
public class SalesforceApiException extends Exception {

  public SalesforceApiException(String message) {
    super(message);
  }

  /**
   * Keeps the cause so the underlying failure's stack trace is not lost.
   */
  public SalesforceApiException(String message, Throwable cause) {
    super(message, cause);
  }
}
