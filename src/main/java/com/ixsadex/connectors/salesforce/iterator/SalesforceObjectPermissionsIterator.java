/*
 * Adds nothing to the base iterator: it runs the given query page by page and reads each page as a
 * SalesforceQueryPageDTO.
 */
package com.ixsadex.connectors.salesforce.iterator;

import com.ixsadex.connectors.salesforce.SalesforceService;
import com.ixsadex.connectors.salesforce.util.SalesforceConstants;

public class SalesforceObjectPermissionsIterator extends SalesforceAbstractIterator {

  public SalesforceObjectPermissionsIterator(
      SalesforceService service,
      String baseURL,
      String query) {
    super(service, baseURL, query, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE);
  }

}
