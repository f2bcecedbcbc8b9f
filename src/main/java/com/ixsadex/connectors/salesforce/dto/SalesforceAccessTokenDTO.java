package com.ixsadex.connectors.salesforce.dto;

/**
 * The answer of the token endpoint: the access token and the URL of the instance to call.
 */
public class SalesforceAccessTokenDTO extends SalesforceBaseDTO {

  /**
   * The field names match the token response's JSON keys, so Gson fills them without renaming.
   */
  private String access_token;
  private String instance_url;

  public String getAccess_token() {
    return access_token;
  }

  public String getInstance_url() {
    return instance_url;
  }
}
