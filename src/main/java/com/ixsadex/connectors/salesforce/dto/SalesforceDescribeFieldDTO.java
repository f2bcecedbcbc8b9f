package com.ixsadex.connectors.salesforce.dto;

/**
 * One field of an object's describe result.
 */
public class SalesforceDescribeFieldDTO {

  private String name;
  private String type;
  /**
   * The names match the describe JSON keys, so Gson sets them without setters.
   */
  private String soapType;

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getSoapType() {
    return soapType;
  }
}
