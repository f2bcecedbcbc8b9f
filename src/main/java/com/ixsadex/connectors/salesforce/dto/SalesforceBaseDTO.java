package com.ixsadex.connectors.salesforce.dto;

/**
 * A response of Salesforce's REST API.
 */
public class SalesforceBaseDTO {
}
