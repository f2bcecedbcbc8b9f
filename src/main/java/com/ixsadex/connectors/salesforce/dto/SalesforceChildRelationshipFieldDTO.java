package com.ixsadex.connectors.salesforce.dto;

/**
 * One child relationship of an object's describe result.
 */
public class SalesforceChildRelationshipFieldDTO {

  /**
   * Set by Gson from the describe JSON, since there is no setter.
   */
  private String relationshipName;

  public String getRelationshipName() {
    return relationshipName;
  }
}
