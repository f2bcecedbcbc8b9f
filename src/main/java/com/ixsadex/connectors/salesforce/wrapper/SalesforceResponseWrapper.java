/*
 * Holds an HTTP status code, the body text and an API usage header value.
 */
package com.ixsadex.connectors.salesforce.wrapper;

public class SalesforceResponseWrapper {
  public int httpStatus;
  public String body;
  public String apiUsageHeader;
}
