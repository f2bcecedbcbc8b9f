/*
 * Pages through the results of one query. The first call to next sends "q=" plus the query text to
 * the query endpoint under the base URL. Each later call follows the next-records URL from the
 * previous page, resolved against the base URL, until a page comes back without one. Callers loop
 * while hasNext is true; each page is deserialized into the type given at construction and cast to
 * SalesforceQueryPageDTO.
 */
package com.ixsadex.connectors.salesforce.iterator;

import com.google.common.base.Strings;
import com.ixsadex.connectors.salesforce.SalesforceService;
import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;
import com.ixsadex.connectors.salesforce.util.SalesforceConstants;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceAbstractIterator {

  private final Logger logger = LoggerFactory.getLogger(SalesforceAbstractIterator.class);

  private String baseURL;

  private SalesforceService service;

  private Type typeToCast;

  private String requestURL;

  private String requestParams;

  private boolean hasNext;

  public SalesforceAbstractIterator(
      SalesforceService service,
      String baseURL,
      String URLParameters,
      Type typeToCast) {
    this.baseURL = baseURL;
    this.service = service;
    this.typeToCast = typeToCast;
    this.requestURL = baseURL + SalesforceConstants.QUERY_API_PATH;
    this.requestParams = SalesforceConstants.QUERY_PARAMETER + URLParameters;
    hasNext = true;
  }

  public boolean hasNext(){
    return hasNext;
  }

  public SalesforceQueryPageDTO next(){
    SalesforceQueryPageDTO response = null;
    try {
      response = (SalesforceQueryPageDTO) service.request(requestURL, typeToCast, requestParams);
      String nextURL = response.getNextRecordsUrl();
      if (Strings.isNullOrEmpty(nextURL)) {
        hasNext = false;
        requestURL = null;
      } else {
        hasNext = true;
        requestURL = baseURL + nextURL;

      }
      requestParams = "";
    } catch (Exception e) {
      logger.error("Error while executing request: [{}, {}]", requestURL, requestParams, e);
    }
    return response;
  }

}
