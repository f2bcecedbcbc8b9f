/*
 * Carries the HTTP status of a failed ServiceNow REST call with its message, so a caller such as
 * the paging iterator can react to a specific status like 401.
 */
package com.ixsadex.connectors.servicenow.exception;

public class ServiceNowRESTException extends ServiceNowException {

  private static final long serialVersionUID = -6665884761523025209L;

  private String message;
  private int httpResponseStatus;

  public ServiceNowRESTException(String message, int httpResponseStatus) {
    super(message);
    this.message = message;
    this.httpResponseStatus = httpResponseStatus;
  }

  public int getHttpResponseStatus() {
    return httpResponseStatus;
  }

  @Override
  public String getMessage() {
    return message;
  }
}
