/*
 * A base iterator bound to the SalesforceQueryPageDTO page type; the caller's query is paged
 * exactly as the base class does it.
 */
package com.ixsadex.connectors.salesforce.iterator;

import com.ixsadex.connectors.salesforce.SalesforceService;
import com.ixsadex.connectors.salesforce.util.SalesforceConstants;

public class SalesforceUsersIterator extends SalesforceAbstractIterator {

  public SalesforceUsersIterator(
      SalesforceService service,
      String baseURL,
      String query) {
    super(service, baseURL, query, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE);
  }

}
