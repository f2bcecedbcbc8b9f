/*
 * Fetches Jive REST resources through JiveClient and turns them into maps, page wrappers or raw
 * bytes. Every fetch goes through executeRequest, which checks the HTTP status and, when OAuth is
 * on, refreshes the token and retries once on an unauthorized reply. The JSON paths pass the
 * response through JiveUtil.removeSecurityString, then deserialize it with the shared mapper. On
 * failure they log, report to the connector job, count a failure, may record the URL in the crawl
 * database and return null rather than throw. getContentBytes decides between downloading a file
 * body and using inline text, gated by the context's type and size limits.
 */
package com.ixsadex.connectors.jive.helper;

import com.ixsadex.connectors.jive.JiveClient;
import com.ixsadex.connectors.jive.JiveService;
import com.ixsadex.connectors.jive.exception.JiveUnauthorizedException;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.util.JiveCrawlDB;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;
import com.ixsadex.connectors.jive.wrapper.JiveResponseWrapper;
import com.ixsadex.connectors.job.ConnectorJob;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to query the Jive API and return POJO object representations
 *
 */
public class JiveClientHelper {

  private Logger logger = LoggerFactory.getLogger(JiveClientHelper.class);

  private JiveClient jiveClient;
  private JiveCrawlDB crawlDB;
  private JiveContext context;
  private ConnectorJob connectorJob;
  private JiveService service;

  public JiveClientHelper(JiveClient jiveClient, JiveCrawlDB crawlDB, JiveContext context, ConnectorJob connectorJob, JiveService service) {
    this.jiveClient = jiveClient;
    this.crawlDB = crawlDB;
    this.context = context;
    this.connectorJob = connectorJob;
    this.service = service;
  }

  public JiveContext getContext() {
    return context;
  }

  public Map<String, Object> getObject(String placeURL, String indexAction) {
    // Defaults storeFailed to true, so a failed fetch is recorded whenever indexAction is
    // non-null.
    return getObject(placeURL, indexAction, true);
  }

  public Map<String, Object> getObject(String placeURL, String indexAction, boolean storeFailed) {
    try {
      JiveResponseWrapper responseWrapper = executeRequest(placeURL);
      String cleanResponseString = JiveUtil.removeSecurityString(responseWrapper);
      Map<String, Object> placeData = JiveUtil.objectMapper.fromJson(cleanResponseString, JiveConstants.JIVE_ITEM_TOKEN_TYPE);
      return placeData;
      }
      catch (Exception e) {
      logger.error("Error while querying: [{}]", placeURL, e);
      // connectorJob may be null; the failure is then only logged and possibly stored.
      if (connectorJob != null) {
        JiveUtil.reportError(connectorJob, placeURL, e);
        connectorJob.getJobStatus().incrementCounter("failed");
      }

      // A failure is stored only with both an index action and storeFailed set, and unlike getPage
      // nothing is committed here.
      if (indexAction != null && storeFailed) {
        crawlDB.addHierarchyFailedRequest(placeURL, indexAction);
      }
      return null;
    }

  }

  public JivePageWrapper getPage(String pageURL, String indexAction) {
    return getPage(pageURL, indexAction, true);
  }

  public JivePageWrapper getPage(String pageURL, String indexAction, boolean storeFailed) {
    try {
      JiveResponseWrapper responseWrapper = executeRequest(pageURL);
      String cleanResponseString = JiveUtil.removeSecurityString(responseWrapper);
      JivePageWrapper pageWrapper =JiveUtil.objectMapper.fromJson(cleanResponseString, JiveConstants.JIVE_PAGE_TOKEN_TYPE);
      return pageWrapper;
    }
    catch (Exception e) {
      logger.error("Error while querying: [{}]", pageURL, e);
      if (connectorJob != null) {
        connectorJob.getJobStatus().incrementCounter("failed");
        JiveUtil.reportError(connectorJob, pageURL, e);
      }
      // Pages store the failure whenever storeFailed is set, even with a null indexAction, and
      // commit the database at once.
      if (storeFailed) {
        crawlDB.addHierarchyFailedRequest(pageURL, indexAction);
        crawlDB.commit();
      }
      return null;
    }
  }

  /**
   * Returns only responses that passed status validation; any other status surfaces as whatever
   * validateHttpResponseStatus throws.
   */
  private JiveResponseWrapper executeRequest(String queryURL) throws Exception {

    JiveResponseWrapper responseWrapper = jiveClient.get(queryURL);
    try {
      // An unauthorized status is the only one given a second try: with OAuth the token is
      // force-refreshed and the request repeated once, and a failure on that retry propagates.
      JiveUtil.validateHttpResponseStatus(queryURL, responseWrapper.httpStatus);
    }
    catch (JiveUnauthorizedException e) {
      // If we are not using OAuth throw the exception
      if (context.useOAuth == false) {
        throw e;
      }
      // Refresh the access token.
      service.getOrRefreshAccessToken(true);
      // Try the request again.
      responseWrapper = jiveClient.get(queryURL);
      // If we still fail with a bad response throw the exception
      JiveUtil.validateHttpResponseStatus(queryURL, responseWrapper.httpStatus);
    }

    return responseWrapper;
  }

  /**
   * Returns the downloaded body for the types file and attachment, or CONTENT_NOT_RETRIEVED when
   * canCrawlFile rejects the file. Every other type yields content.text encoded with the platform
   * default charset, or an empty array when there is no text.
   */
  public byte[] getContentBytes(Map<String, Object> contentData, String jiveContenType) throws Exception {

    if (jiveContenType.equals("file") || jiveContenType.equals("attachment")) {

      String binaryURL;
      // Files link their body through binaryURL, attachments through url.
      if (jiveContenType.equals("file")) {
        binaryURL = (String) contentData.get("binaryURL");
      }
      else if (jiveContenType.equals("attachment")) {
        binaryURL = (String) contentData.get("url");
      }
      else {
        logger.warn("Unexpected jive content type: [{}], cannot download the raw content", jiveContenType);
        return JiveUtil.EMPTY_BYTE_ARRAY;
      }
      // Lower-cased and trimmed so it can be matched against context.excludedContentTypes.
      String contentType = ((String) contentData.get("contentType")).toLowerCase().trim();
      // A missing size counts as 0 bytes for the size check.
      Double fileSize = contentData.get("size") != null ? (Double) contentData.get("size") : 0D;
      String filename = (String) contentData.get("name");
      logger.info("Processing URL: {}, file name: {}, file size: {} bytes, content type: {}", binaryURL, filename, fileSize, contentType);

      if (!canCrawlFile(contentType, fileSize, binaryURL, filename)) {
        return JiveConstants.CONTENT_NOT_RETRIEVED;
      }

      // Goes through executeRequest so binary downloads get the same status check and OAuth retry
      // as the JSON calls.
      JiveResponseWrapper responseWrapper = executeRequest(binaryURL);
      logger.info("Body of file: {}, was retrieved. Size: {} bytes", filename, responseWrapper.body.length);
      return responseWrapper.body;
    }

    Map<String, Object> contentMap = (Map<String, Object>) contentData.get("content");
    String contentString = (String) contentMap.get("text");
    if (contentString != null) {
      return contentString.getBytes();
    }
    else {
      return JiveUtil.EMPTY_BYTE_ARRAY;
    }
  }

  /**
   * Checks run in order: missing type, excluded type, then size; the first check that fails logs
   * its reason and rejects the file.
   */
  private boolean canCrawlFile(String contentType, Double fileSize, String binaryURL, String filename) {
    if (contentType == null || contentType.isEmpty()) {
      logger.info("Empty content type for file \"{}\". Skip fetching its body", binaryURL);
      return false;
    }

    if (context.excludedContentTypes.contains(contentType)) {
      logger.info("Excluding content type: {}, file: {}", contentType, binaryURL);
      return false;
    }

    // The size is truncated to whole bytes before comparing: 2048.9 becomes 2048, which is
    // rejected only if maxFileSize is below 2048.
    if (fileSize.longValue() > context.maxFileSize) {
      logger.info("Excluding URL: {}, of file: {}, with size: {}", binaryURL, filename, fileSize);
      return false;
    }
    return true;
  }
}
