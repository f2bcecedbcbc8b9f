/*
 * Static helpers for a Jive connector. createContext turns data source settings into a JiveContext
 * and calls buildProxyHost when a proxy is configured. Other helpers check HTTP status codes,
 * strip a leading guard from response bodies, and pull "ref" URLs out of nested response maps. The
 * rest format and parse timestamps, record errors on a ConnectorJob's metrics and events, and
 * build OAuth token request bodies. The only shared state is the static Gson, formatter, pattern
 * and logger.
 */
package com.ixsadex.connectors.jive.util;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.jive.JiveType;
import com.ixsadex.connectors.jive.exception.JiveBadRequestException;
import com.ixsadex.connectors.jive.exception.JiveException;
import com.ixsadex.connectors.jive.exception.JiveForbiddenException;
import com.ixsadex.connectors.jive.exception.JiveInternalServerException;
import com.ixsadex.connectors.jive.exception.JiveNotFoundException;
import com.ixsadex.connectors.jive.exception.JiveUnauthorizedException;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JiveResponseWrapper;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveUtil {

  private static Logger logger = LoggerFactory.getLogger(JiveUtil.class);

  public static Gson objectMapper = new GsonBuilder().create();
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  /**
   * "Z" writes the offset without a colon, such as +0000. So getCurrentTime output ends in +0000,
   * and toDate only accepts offsets in that form.
   */
  public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  /**
   * matches() needs the whole URL to fit, so text after the digits makes the match fail. Group 1
   * holds only the numeric place id.
   */
  private static Pattern PLACE_URL_FORMAT = Pattern.compile(".*/api/core/v3/places/(\\d+)");

  /**
   * Settings that get a default here fall back to it when absent. requestThreadCount is fixed at 1
   * whatever the source holds.
   */
  public static JiveContext createContext(DataSource dataSource) throws ConnectorException {
    JiveContext context = new JiveContext();
    //strip any trailing slash from the jive instance url
    context.jiveInstanceURL = dataSource.getString("jive_instance_url");
    if (context.jiveInstanceURL.endsWith("/")) {
      context.jiveInstanceURL = context.jiveInstanceURL.substring(0, context.jiveInstanceURL.length() -1);
    }
    String proxyAddress = (String) dataSource.getProperty("proxy_address", null);
    // A null or empty proxy_address leaves context.proxy unset, so no proxy is used.
    if (!Strings.isNullOrEmpty(proxyAddress)) {
      context.proxy = buildProxyHost(proxyAddress);
    }
    context.username = dataSource.getString("jive_username");
    context.password = dataSource.getString("jive_password");
    context.clientId = dataSource.getString("jive_client_id");
    context.clientSecret = dataSource.getString("jive_client_secret");
    // The long is narrowed to int, so values beyond the int range wrap.
    context.batchSize = (int)dataSource.getLong("batch_size");
    context.requestThreadCount = 1;
    context.requestTimeout = (int)dataSource.getLong("requests_timeout");
    // The cast is unchecked; elements are not verified to be strings until they are used.
    List<String> excludedContentTypes = (List<String>) dataSource.getProperty("excluded_content_types", Collections.emptyList());
    context.setExcludedContentTypes(excludedContentTypes);
    context.enableSecurityTrimming = dataSource.getBoolean("enable_security_trimming");

    // The default of 10485760 is 10 × 1024 × 1024 bytes, or 10 MiB.
    context.maxFileSize = dataSource.getLong("max_file_size", 10485760L);
    context.diagnosticMode = dataSource.getBoolean("diagnostic_mode");

    // OAuth is switched on when either the client id or the client secret is non-empty, not only
    // when both are.
    if((context.clientId != null && !context.clientId.isEmpty()) ||
       (context.clientSecret != null && !context.clientSecret.isEmpty())) {
      context.useOAuth = true;
    } else {
      context.useOAuth = false;
    }

    context.contentsToCrawl = JiveType.getContents(dataSource.getString("contents_to_crawl", ""));
    context.placesToCrawl = JiveType.getPlaces(dataSource.getString("places_to_crawl", ""));
    // Blog and project entries never stay in placesToCrawl, whatever places_to_crawl lists.
    if (context.placesToCrawl.contains("blog")) {
      context.placesToCrawl.remove("blog");
    }
    if (context.placesToCrawl.contains("project")) {
      context.placesToCrawl.remove("project");
    }
    context.fetchAnnouncements = dataSource.getBoolean("fetch_announcements", true);

    context.fetchUsers = dataSource.getBoolean("fetch_users", false);
    context.fetchDeactivatedUsers = dataSource.getBoolean("fetch_deactivated_users", false);

    context.fetchPersonalBlogs = dataSource.getBoolean("fetch_personal_blogs", false);
    //places filter
    context.placesFilters = JiveType.parsePlaceFilters((List<Map<String, Object>>) dataSource.getProperty("places_filter", Collections.emptyList()));

    // Defaults in milliseconds: no delay between requests and 15000 between retries. Up to 5
    // retries are allowed.
    context.requestDelay = dataSource.getLong("request_delay", 0);
    context.retryDelay = dataSource.getLong("retry_delay", 15000);
    context.maxRetryExecutions = dataSource.getLong("max_retries", 5);
    context.fetchThreads = (int)dataSource.getLong("fetch_threads", 10);
    context.producerThreads = (int)dataSource.getLong("producer_threads", 2);
    context.queueCapacity = (int)dataSource.getLong("queue_capacity", 10);

    // The configuration is printed only after every field is set, so the output shows the final
    // values.
    if (context.diagnosticMode) {
      context.printConfiguration();
    }

    return context;
  }


  public static HttpHost buildProxyHost(String proxyAddress) throws ConnectorException {
    if (proxyAddress == null) {
      throw new ConnectorException("No proxy address set");
    }
    proxyAddress = proxyAddress.trim();
    if (!proxyAddress.startsWith("http")) {
      throw new ConnectorException("Invalid URL scheme, must be either http or https");
    }
    URI proxyURI = null;
    try {
      proxyURI = new URI(proxyAddress);
    }
    catch (URISyntaxException e) {
      throw new ConnectorException(e);
    }

    // getPort returns -1 when the URI has no port, which triggers the format error.
    if (proxyURI != null && proxyURI.getPort() == -1) {
      throw new ConnectorException("Invalid proxy host, specify proxy in <scheme>://<host>:<port> format with a valid scheme and port number");
    }
    return new HttpHost(proxyURI.getHost(), proxyURI.getPort(), proxyURI.getScheme());
  }

  /**
   * A body starting with "throw" loses everything up to and including its first semicolon. For
   * example, "throw x;{"a":1}" returns "{"a":1}". Other bodies come back unchanged after UTF-8
   * decoding.
   */
  public static String removeSecurityString(JiveResponseWrapper responseWrapper) throws UnsupportedEncodingException {
    String body = new String(responseWrapper.body, "UTF-8");
    if (!body.startsWith("throw")) {
      return body;
    }
    int startJsonIndex = body.indexOf(";");
    return body.substring(startJsonIndex + 1, body.length());
  }

  public static void validateHttpResponseStatus(String url, int httpResponseStatus) throws JiveException {
    logger.debug("Evaluating http status: {}", httpResponseStatus);
    // Only 200 passes. Other 2xx codes such as 201 or 204 fall to the default branch and throw a
    // plain JiveException.
    switch (httpResponseStatus) {
      case 200:
        logger.info("Query to URL [{}] was correct", url);
        return;
      case 400: throw new JiveBadRequestException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
      // Unlike the other cases, this message omits the URL.
      case 401: throw new JiveUnauthorizedException("Invalid credentials");
      case 403: throw new JiveForbiddenException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
      case 404: throw new JiveNotFoundException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
      case 500: throw new JiveInternalServerException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
      default: throw new JiveException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
    }
  }

  /**
   * Attachments return their top-level "url". Other types need resources.html, and a missing level
   * makes the map lookup throw NullPointerException.
   */
  public static String getResourcesHTMLRef(Map<String, Object> contentData) {
    String contentType = (String)contentData.get("type");
    if ("attachment".equals(contentType)) {
      return (String)contentData.get("url");
    }
    Map<String, Object> resourcesMap = (Map<String, Object>)contentData.get("resources");
    Map<String, Object> htmlMap = (Map<String, Object>)resourcesMap.get("html");
    return (String)htmlMap.get("ref");
  }

  /**
   * There is no null guard, so both "resources" and "self" must be present.
   */
  public static String getResourcesSelfRef(Map<String, Object> contentData) {
    Map<String, Object> resourcesMap = (Map<String, Object>)contentData.get("resources");
    Map<String, Object> htmlMap = (Map<String, Object>)resourcesMap.get("self");
    return (String)htmlMap.get("ref");
  }


  public static String getResourceRef(Map<String, Object> resourceMap) {
    if (resourceMap == null) {
      return null;
    }
    return (String)resourceMap.get("ref");
  }

  /**
   * Returns the captured digits, or null for null, empty or non-matching input. For example,
   * ".../api/core/v3/places/1234" gives "1234", while ".../places/1234/" gives null.
   */
  public static String getPlaceId(String parentURL) {
    if (parentURL == null || parentURL.isEmpty()) {
      logger.info("returning null 1");
      return null;
    }

    Matcher matcher = PLACE_URL_FORMAT.matcher(parentURL);
    if (matcher.matches()) {
      try {
        String placeID = matcher.group(1);
        return placeID;
      }
      catch (IndexOutOfBoundsException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * The time is taken in UTC, so the offset is always written as +0000.
   */
  public static String getCurrentTime() {
    ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
    return DATE_TIME_FORMATTER.format(utc);
  }

  public static String getResourcesPlacesRef(Map<String, Object> placeData) {
    // "resources" must exist, but a missing "places" entry returns null rather than throwing. The
    // contents and blog helpers below follow the same rule.
    Map<String, Object> resourcesMap = (Map<String, Object>)placeData.get("resources");
    Map<String, Object> placesMap = (Map<String, Object>)resourcesMap.get("places");
    if (placesMap == null) {
      return null;
    }
    return (String)placesMap.get("ref");
  }

  public static String getResourcesContentsRef(Map<String, Object> placeData) {
    Map<String, Object> resourcesMap = (Map<String, Object>)placeData.get("resources");
    Map<String, Object> contentsMap = (Map<String, Object>)resourcesMap.get("contents");
    if (contentsMap == null) {
      return null;
    }
    return (String)contentsMap.get("ref");
  }

  public static String getResourcesBlogRef(Map<String, Object> userData) {
    Map<String, Object> resourcesMap = (Map<String, Object>)userData.get("resources");
    Map<String, Object> blogMap = (Map<String, Object>)resourcesMap.get("blog");
    if (blogMap == null) {
      return null;
    }
    return (String)blogMap.get("ref");
  }

  /**
   * A null or empty "next" link returns null, which marks the last page of results.
   */
  public static String getNextBatchURL(Map<String, Object> linksMap) {
    String nextLinkString = (String)linksMap.get("next");

    if (Strings.isNullOrEmpty(nextLinkString)) {
      return null;
    }
    else {
      logger.info("Next batch URL: {}", nextLinkString);
      return nextLinkString;
    }
  }

  /**
   * A string that does not fit the pattern throws DateTimeParseException. For example, an offset
   * written as "+00:00" fails.
   */
  public static ZonedDateTime toDate(String stringDate) {
    return ZonedDateTime.parse(stringDate, DATE_TIME_FORMATTER);
  }

  /**
   * Each error bumps both the "error" meter and the status error counter. It then records an event
   * carrying the document id and the exception message, so the throwable must not be null.
   */
  public static void reportError(ConnectorJob connectorJob, String documentId, Throwable throwable) {
    connectorJob.getMetrics().meter("error").mark();
    connectorJob.getMetrics().counter("connector.jive-data-ingestion.status.errors").inc();
    Map<String,Object> details = new HashMap<>();
    details.put("id", documentId);
    details.put("exception_message", throwable.getMessage());
    connectorJob.getEvents().add("jive-data-ingestion", "error", details, throwable);
    logger.warn("Error in jive-data-ingestion, docId="+documentId);
  }

  /**
   * With isRefreshToken, a refresh_token grant is sent and the context credentials are ignored.
   * Otherwise a password grant is built from context.username and context.password, and
   * refreshToken is unused.
   */
  public static UrlEncodedFormEntity encodeData(String refreshToken, JiveContext context, boolean isRefreshToken) throws JiveException{
    List<NameValuePair> parameters = new ArrayList<>();
    if(isRefreshToken) {
      parameters.add(new BasicNameValuePair("refresh_token", refreshToken));
      parameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
    }
    else {
      parameters.add(new BasicNameValuePair("username", context.username));
      parameters.add(new BasicNameValuePair("password", context.password));
      parameters.add(new BasicNameValuePair("grant_type", "password"));
    }

    // Any failure while building the entity is wrapped in a JiveException, so callers handle just
    // the one type.
    try {
      return new UrlEncodedFormEntity(parameters);
    } catch (Throwable t) {
      throw new JiveException("Error encoding parameters", t);
    }
  }

}
