package com.ixsadex.connectors.servicenow.wrapper;

/**
 * The answer of ServiceNow's OAuth token endpoint.
 */
public class ServiceNowOAuthResponseWrapper {

  /**
   * The snake_case names follow the JSON keys of the token response.
   */
  public String access_token;
  public String refresh_token;
}
