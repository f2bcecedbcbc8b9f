/*
 * Walks a paged Jive REST listing one batch at a time. nextQueryURL holds the URL of the next
 * page. next() fetches it through JiveClientHelper, and checkPagination() then replaces it with
 * the server's links.next or clears it when the listing is finished. Subclasses supply
 * buildFirstQuery(), usually through buildQuery(), and may override checkPagination() for
 * endpoints that signal the end differently. Callers loop on next() while hasNext() is true.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.exception.JiveException;
import com.ixsadex.connectors.jive.exception.JiveUnauthorizedException;
import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract iterator
 */
public abstract class JiveAbstractIterator {

  private Logger logger = LoggerFactory.getLogger(JiveAbstractIterator.class);

  /**
   * Written by checkPagination(), but hasNext() decides from nextQueryURL instead.
   */
  protected boolean hasNext;

  protected String nextQueryURL;

  protected JiveContext jiveContext;

  private String contentType;

  private JiveClientHelper clientHelper;

  public JiveAbstractIterator(String contentType, JiveClientHelper clientHelper, JiveContext jiveContext, String startURL) {
    this.jiveContext = jiveContext;
    this.clientHelper = clientHelper;
    // buildFirstQuery() runs here, before any subclass field is assigned. Subclasses that need
    // their own fields either pass a non-null startURL or rebuild the URL after super() returns.
    this.nextQueryURL = startURL == null ? buildFirstQuery() : startURL;
    this.contentType = contentType;
  }

  public abstract String buildFirstQuery();

  protected void setNextQueryURL(String nextQueryURL) {
    this.nextQueryURL = nextQueryURL;
  }

  public boolean hasNext() {
    return nextQueryURL != null;
  }

  public List<Map<String, Object>> next() throws Exception {
    if (nextQueryURL == null) {
      // After the listing ends, further calls return an empty list instead of requesting again.
      return Collections.emptyList();
    }
    // An unauthorized response leads to one more fetch of the same URL; if that fetch fails too,
    // the exception goes to the caller.
    try {
      return nextBatch();
    } catch (JiveUnauthorizedException e) {
      // Retry the batch once
      if (jiveContext.useOAuth) {
        return nextBatch();
      } else {
        return nextBatch();
      }
    }
  }

  private List<Map<String, Object>> nextBatch() throws Exception {
    // The URL is passed unchanged, so a links.next value from the server is requested as the
    // server sent it.
    JivePageWrapper pageWrapper = clientHelper.getPage(nextQueryURL, null, false);

    // A page with no list field is treated as an error rather than as an empty page, which stops
    // the iteration.
    if (pageWrapper == null || pageWrapper.list == null) {
      throw new JiveException("Response does not contain list field");
    }

    int contentsSize = pageWrapper.list.size();
    logger.debug("Retrieved {} contents of type {}", contentsSize, contentType);
    checkPagination(pageWrapper);
    return pageWrapper.list;
  }

  protected void updateRequestURL(Map<String, Object> linksMap) throws JiveException {
    String nextLinkString = (String) linksMap.get("next");
    // An empty next link counts as missing and throws, because checkPagination() only tests the
    // link for null.
    if (nextLinkString != null && !nextLinkString.isEmpty()) {
      logger.debug("Next batch URL: {}", nextLinkString);
      nextQueryURL = nextLinkString;
    } else {
      throw new JiveException("Next batch URL was not found");
    }
  }

  public String getNextQueryURL() {
    return this.nextQueryURL;
  }

  /**
   * Joins the instance URL, the path and the parameters with "?" and "&"; for example path
   * "/api/core/v3/places" with startIndex=0 and count=50 gives
   * "<instance>/api/core/v3/places?startIndex=0&count=50".
   */
  protected String buildQuery(String path, List<String> parameters) {
    StringBuilder queryStringBuilder = new StringBuilder();
    queryStringBuilder.append(jiveContext.jiveInstanceURL);
    queryStringBuilder.append(path);

    int parameterSize = parameters.size();

    if (parameters == null || parameterSize == 0) {
      return queryStringBuilder.toString();
    }

    queryStringBuilder.append("?");
    for (int counter = 0; counter < (parameterSize - 1); counter++) {
      queryStringBuilder.append(parameters.get(counter)).append("&");
    }
    queryStringBuilder.append(parameters.get(parameterSize - 1));
    if (jiveContext.diagnosticMode) {
      logger.debug("Build query: {}", queryStringBuilder.toString());
    }
    return queryStringBuilder.toString();
  }

  /**
   * Check if there is more data to page or not.
   * To check if there is more data to be retrieved, the response has to have "links" field set and list size has to be
   * at least the batch size.
   *
   * @param pageWrapper
   * @throws JiveException
   */
  protected void checkPagination(JivePageWrapper pageWrapper) throws JiveException {

    int contentsSize = pageWrapper.list.size();

    // A short page ends the listing even if a next link is present; with batchSize 100, a page of
    // 37 items stops, while 100 items and a next link move on.
    if (pageWrapper.links == null || contentsSize < jiveContext.batchSize
        || pageWrapper.links.get("next") == null) {
      hasNext = false;
      nextQueryURL = null;
    } else {
      updateRequestURL(pageWrapper.links);
      hasNext = true;
    }
  }
}
