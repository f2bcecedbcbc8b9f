/*
 * Pages through ServiceNow Table API results; subclasses supply only the first request URL, the
 * Gson target type and the wrapper class. Each next() fetches one page through
 * ServiceNowService.getBatch, reads the following URL from the Link header and parses the UTF-8
 * body with Gson. The wrapper class picks one of three shapes, records wrapper, map or set, which
 * decides how a page is counted and which empty value is returned. State is shared through
 * nextRequestURL, which hasNext() tests and each fetch rewrites, and through the failed flag,
 * which is never reset.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.exception.ServiceNowRESTException;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowBaseListWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowResponseWrapper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pages through a ServiceNow table endpoint by following the Link header's rel="next" URL;
 * iteration ends once no next URL is found, a batch comes back empty, or a request fails
 * ({@link #hasFailed()}).
 */
public abstract class ServiceNowAbstractIterator<T> implements Iterator<T> {

  private Logger logger = LoggerFactory.getLogger(ServiceNowAbstractIterator.class);
  private ServiceNowService service;
  protected ServiceNowContext context;
  protected String tableName;
  protected String nextRequestURL;
  /**
   * type drives Gson parsing, while wrapperClazz only selects the shape; both must describe the
   * same T.
   */
  private Type type;
  private Class<T> wrapperClazz;
  private WrapperType wrapperType;
  private enum WrapperType { MAP, SET, RECORDS_WRAPPER }
  private Gson gson;
  private boolean failed;
  /**
   * Captures the https URL inside the angle brackets directly before ;rel="next", with no space
   * allowed between the closing bracket and ;rel.
   */
  private Pattern headerURLPattern = Pattern.compile("<(https://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])>;rel=\"next\"");

  public ServiceNowAbstractIterator(ServiceNowService service, ServiceNowContext context,
                                    String tableName, Type type, Class<T> clazz, String firstRequest, Gson objectMapper) {
    this.service = service;
    this.context = context;
    this.nextRequestURL = firstRequest;
    this.tableName = tableName;

    this.type = type;
    this.wrapperClazz = clazz;
    // The checks run in this order, so a class that is both a records wrapper and a Map counts as
    // RECORDS_WRAPPER. A class matching none leaves wrapperType null, which is only logged.
    if (ServiceNowRecordsWrapper.class.isAssignableFrom(wrapperClazz)) {
      wrapperType = WrapperType.RECORDS_WRAPPER;
    } else if (Map.class.isAssignableFrom(wrapperClazz)) {
      wrapperType = WrapperType.MAP;
    } else if (Set.class.isAssignableFrom(wrapperClazz)) {
      wrapperType = WrapperType.SET;
    }
    if (wrapperType == null) {
      logger.error("Invalid wrapper type: {}", wrapperClazz.getName());
    } else {
      logger.info("Wrapper type: {}", wrapperType.name());
    }
    this.gson = objectMapper;
  }

  @Override
  public boolean hasNext() {
    return nextRequestURL != null;
  }

  /**
   * Whether a request failed, which ended the iteration before the table's last page.
   */
  public boolean hasFailed() {
    return failed;
  }

  @Override
  public T next() {
    // Never throws: every failure is logged, marks the iterator failed and is turned into an
    // empty batch that also stops iteration.
    try {
      if (nextRequestURL == null) {
        return this.emptyResponse();
      } else {
        return this.nextBatch(nextRequestURL);
      }
    } catch (ServiceNowRESTException restException) {
      logger.error(restException.getMessage(), restException);
      // nextRequestURL still holds the failed URL, because nextBatch changes it only after
      // getBatch returns. So a 401 refreshes the token and retries that same page once, and a
      // second failure of any kind ends the iteration.
      if (restException.getHttpResponseStatus() == HttpStatus.SC_UNAUTHORIZED) {
        try {
          logger.info("refreshing access token");
          service.getAccessToken(true);
          return this.nextBatch(this.nextRequestURL);
        } catch (Throwable t2) {
          logger.error(t2.getMessage(), t2);
          failed = true;
          return defaultEmptyReturn();
        }
      }
      failed = true;
      return defaultEmptyReturn();
    } catch (Throwable t) {
      logger.error(t.getMessage(), t);
      failed = true;
      return defaultEmptyReturn();
    }
  }

  @Override
  public void remove() {
    logger.error("Remove not supported by ServiceNowRecordIterator");
  }

  /**
   * The next URL is taken from the headers before the body is parsed. Gson returns null for an
   * empty body, and that null becomes the empty value. A page of size 0 clears nextRequestURL, so
   * hasNext() turns false even if the server sent a next link.
   */
  private T nextBatch(String queryURL) throws Exception {
    ServiceNowResponseWrapper responseWrapper = service.getBatch(queryURL);
    this.nextRequestURL = getNextRequestURL(responseWrapper.headers);
    logger.info("Updating next request URL to: [{}]", this.nextRequestURL);
    T response = gson.fromJson(new String(responseWrapper.body, "UTF-8"), type);
    if (response == null) {
      response = this.emptyResponse();
    }
    int responseSize = this.getSize(response);
    if (context.diagnosticMode) {
      logger.info("Response size: {}", responseSize);
    }
    if (responseSize == 0) {
      return defaultEmptyReturn();
    } else {
      return response;
    }
  }

  /**
   * Clearing nextRequestURL is what makes hasNext() false after an empty page or a failure.
   */
  private T defaultEmptyReturn() {
    this.nextRequestURL = null;
    return this.emptyResponse();
  }

  /**
   * Example: a records page with 50 results gives 50, while an empty result list gives 0 and ends
   * paging.
   */
  public int getSize(T responseData) {

    if (context.diagnosticMode) {
      logger.info("Calling getSize with type: {}",
          (wrapperType == null ? "Invalid type " + wrapperClazz.getName() : "type: " + wrapperType.name()));
    }

    switch (wrapperType) {
      case MAP: return ((Map) responseData).size();
      case SET: return ((Set) responseData).size();
      case RECORDS_WRAPPER: return ((ServiceNowRecordsWrapper) responseData).getResult().size();
      default: {
        logger.error("Invalid type: " + responseData.getClass().getName());
      }
    }
    return 0;
  }

  /**
   * Returns shared constants, not new objects; the MAP case is the immutable
   * Collections.emptyMap().
   */
  public T emptyResponse() {

    if (context.diagnosticMode) {
      logger.info("Calling emptyResponse with type: {}", (wrapperType == null ? "Invalid type " + wrapperClazz.getName() : "type: " + wrapperType.name()));
    }

    switch (wrapperType) {
      case MAP: return (T) Collections.emptyMap();
      case SET: return (T) ServiceNowBaseListWrapper.EMPTY_INSTANCE;
      case RECORDS_WRAPPER: return (T) ServiceNowRecordsWrapper.EMPTY_INSTANCE;
      default: {
        logger.error("Invalid wrapper type: " + wrapperType.name());
        return null;
      }
    }
  }

  /**
   * Only the first header named exactly Link is checked. If it has no rel="next" entry, the result
   * is null even when a later Link header has one. A missing header list also gives null.
   */
  private String getNextRequestURL(List<Header> headers) {
    logger.info("Getting next request URL from headers");
    if (headers == null) {
      return null;
    }
    for (Header header : headers) {
      if (!header.getName().equals("Link")) {
        continue;
      }
      if (context.diagnosticMode) {
        logger.info("Name: {}", header.getName());
        logger.info("Value: {}", header.getValue());
      }
      String linkHeaderValue = header.getValue();
      Matcher matcher = headerURLPattern.matcher(linkHeaderValue);
      if (!matcher.find()) {
        logger.info("Next request url can not be found in: {}", linkHeaderValue);
        return null;
      } else {
        return matcher.group(1);
      }
    }
    return null;
  }

  /**
   * Encodes a value, such as an email, for a query parameter of a request URL.
   */
  protected static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
