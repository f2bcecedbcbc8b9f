/*
 * Collects query pages in a list; minorResultIndex starts at Integer.MAX_VALUE, above any other
 * int value.
 */
package com.ixsadex.connectors.salesforce.wrapper;

import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;

import java.util.ArrayList;
import java.util.List;

public class SalesforceResultsWrapper {
  public int minorResultIndex = Integer.MAX_VALUE;
  public List<SalesforceQueryPageDTO> resultsList = new ArrayList<>();
}
