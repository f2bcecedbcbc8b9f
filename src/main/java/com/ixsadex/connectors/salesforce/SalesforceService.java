/*
 * Wraps the Salesforce REST API for a crawling connector. start() logs in with a password grant,
 * puts the access token on the client and keeps the instance URL as baseURL, which every later
 * request URL is built from, so start() must run before any other call. SOQL is built URL-encoded
 * and split into several queries when the field list is long. Each request goes through request(),
 * which checks API usage and HTTP status before Gson parses the body, and merge() joins the
 * resulting pages record by record on their id keys, carrying leftovers between calls in a set the
 * caller holds. The load* methods fill the crawl DB with user, profile, permission set and object
 * permission links that getAuthorizedUsersByConcept reads; loadAdministratorUsers and
 * loadPermissionSetAssignment read the profile map loadUsers fills, and loadObjectPermissions
 * reads the admin and permission set users stored before it.
 */
package com.ixsadex.connectors.salesforce;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.salesforce.dto.RecordDeserializer;
import com.ixsadex.connectors.salesforce.dto.SObjectDeserializer;
import com.ixsadex.connectors.salesforce.dto.SalesforceAccessTokenDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceBaseDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceChildRelationshipFieldDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceDescribeFieldDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceRecordsDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectDescribeDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectList;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectMap;
import com.ixsadex.connectors.salesforce.exception.SalesforceApiException;
import com.ixsadex.connectors.salesforce.exception.SalesforceApiLimitExceededException;
import com.ixsadex.connectors.salesforce.exception.SalesforceInvalidSOQLException;
import com.ixsadex.connectors.salesforce.iterator.SalesforceAdminProfileIterator;
import com.ixsadex.connectors.salesforce.iterator.SalesforceObjectPermissionsIterator;
import com.ixsadex.connectors.salesforce.iterator.SalesforceUsersIterator;
import com.ixsadex.connectors.salesforce.util.SalesforceConstants;
import com.ixsadex.connectors.salesforce.util.SalesforceCrawlDB;
import com.ixsadex.connectors.salesforce.util.SalesforceLRUCache;
import com.ixsadex.connectors.salesforce.util.SalesforceMetadataUtil;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceDocumentChildWrapper;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceFieldsWrapper;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceResponseWrapper;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceResultsWrapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Salesforce service with utility methods to build
 * Salesforce API queries and process API responses
 */
public class SalesforceService {

  /**
   * Instance logger; every diagnostic dump below goes through it at info level.
   */
  private final Logger logger = LoggerFactory.getLogger(SalesforceService.class);

  // Rest client to perform the HTTP requests
  private SalesforceClient salesforceClient;

  // The URL for the organization to crawl returned by the Login Salesforce API
  private String baseURL;

  // Settings provided by the user
  private String username;
  /**
   * Sent as plain form fields by encodeData together with the user name, client id and client
   * secret; they are used only for the token request.
   */
  private String password;
  private String client_id;
  private String client_secret;

  // Diagnostic log mode
  private boolean diagnosticMode;

  // Boolean to decide the salesforce API
  private boolean isProductionEnvironment;

  // JSON to java parser
  private Gson objectMapper;

  // List of concepts to import
  private Set<String> conceptsList;

  // URL to perform queries to the API
  private String queryApiPath;

  // Internal cache for concepts metadata retrieved
  private Map<String, SalesforceSObjectDescribeDTO> conceptMetadataCache;

  // Internal DB to handle ACLs and other operations
  private SalesforceCrawlDB crawlDB;

  /**
   * Creates a Salesforce service instance
   *
   * @param salesforceClient The client to do the HTTP requests
   * @param username User name
   * @param password Password
   * @param client_id Client ID
   * @param client_secret Client secret
   * @param diagnosticMode Diagnostic mode on/off
   * @param isProductionEnvironment Boolean to decide if it is production or development environment
   * @param conceptsList Set of concepts to process
   * @param crawlDB DB used to handle administrator and authorized users
   */
  public SalesforceService(SalesforceClient salesforceClient,
                           String username,
                           String password,
                           String client_id,
                           String client_secret,
                           boolean diagnosticMode,
                           boolean isProductionEnvironment,
                           Set<String> conceptsList,
                           SalesforceCrawlDB crawlDB) {
    // Only stores the arguments; no network call happens until start().
    this.salesforceClient = salesforceClient;
    this.diagnosticMode = diagnosticMode;
    this.isProductionEnvironment = isProductionEnvironment;
    this.conceptsList = conceptsList;
    this.username = username;
    this.password = password;
    this.client_id = client_id;
    this.client_secret = client_secret;
    this.crawlDB = crawlDB;

    // One Gson instance is shared by every parse and by the diagnostic JSON dumps of crawl DB
    // maps.
    GsonBuilder builder = new GsonBuilder();

    // Register a deserializer to build a map instead of an Object
    builder.registerTypeAdapter(SalesforceRecordsDTO.class, new RecordDeserializer());
    // With these adapters, records and sobject lists become maps keyed by id or name, which merge
    // and the load* loops iterate as Map entries.
    builder.registerTypeAdapter(SalesforceSObjectMap.class, new SObjectDeserializer());

    // Pretty printing only changes toJson output, which is used for the diagnostic logs, not for
    // parsing.
    objectMapper = builder.setPrettyPrinting().create();
    // Describe metadata is cached under the full describe URL, with 100 passed to the cache as its
    // size; the synchronized wrapper guards single get and put calls.
    conceptMetadataCache = Collections.synchronizedMap(new SalesforceLRUCache<String, SalesforceSObjectDescribeDTO>(100));
  }

  /**
   * Normalize a URL removing the ending slash
   */
  public String normalize(String url) {
    if (url.endsWith("/")) {
      return url.substring(0, url.length() - 1);
    }
    return url;
  }
  
  /**
   * Cast a String response to a SalesforceAccessTokenDTO object
   */
  protected SalesforceAccessTokenDTO getAccessTokenDTOFromString(String responseString) throws SalesforceApiException {
    SalesforceAccessTokenDTO accessTokenDTO = null;

    try {
      // Any Throwable from parsing, including malformed JSON, is rethrown as
      // SalesforceApiException so start() fails with one exception type.
      accessTokenDTO = (SalesforceAccessTokenDTO)objectMapper.fromJson(responseString, SalesforceConstants.SALESFORCE_ACCESS_TOKEN_TYPE);
    } catch(Throwable e) {
      throw new SalesforceApiException("Error parsing access token", e);
    }

    // The token must be present and non-empty, otherwise later requests would be sent without
    // authorization.
    if (accessTokenDTO == null
        || accessTokenDTO.getAccess_token() == null
        || accessTokenDTO.getAccess_token().isEmpty()) {
      throw new SalesforceApiException("Retrieved invalid access token");
    }

    // The instance URL becomes baseURL in start(), so an empty one would leave every request URL
    // without a host.
    if (accessTokenDTO.getInstance_url() == null
        || accessTokenDTO.getInstance_url().isEmpty()) {
      throw new SalesforceApiException("Retrieved invalid instance URL");
    }

    logger.info("Access token and instance URL were retrieved correctly");
    
    return accessTokenDTO;
  }

  /**
   * Encode the HTTP request body used to generate the access token
   */
  public UrlEncodedFormEntity encodeData() throws SalesforceApiException {

    // Form body for the OAuth password grant; the parameter order does not matter to the endpoint
    // but is kept fixed here.
    List<NameValuePair> parameters = new ArrayList<>();
    parameters.add(new BasicNameValuePair("username", username));
    parameters.add(new BasicNameValuePair("password", password));
    parameters.add(new BasicNameValuePair("client_id", client_id));
    parameters.add(new BasicNameValuePair("client_secret", client_secret));
    parameters.add(new BasicNameValuePair("grant_type", "password"));

    try {
      // Encoding failures are wrapped in SalesforceApiException, so callers see the same type as
      // for token parse errors.
      return new UrlEncodedFormEntity(parameters);
    } catch(Throwable t) {
      throw new SalesforceApiException("Error encoding parameters", t);
    }
  }

  /**
   * Cast GET response according to the expected Java type
   */
  public SalesforceBaseDTO processGetResponse(String responseString, Type typeToCast)
      throws JsonSyntaxException, ParseException, IOException {

    // In diagnostic mode the body is parsed twice: once to re-serialize it pretty-printed for the
    // log and once more for the return value.
    if (diagnosticMode) {

      Object objectData = objectMapper.fromJson(responseString, typeToCast);
      String data = objectMapper.toJson(objectData);

      logger.info("Response: {}", data);
    }
    // The cast requires typeToCast to resolve to a SalesforceBaseDTO subtype; the
    // SalesforceConstants types passed by this class are cast again by callers to the concrete
    // DTO.
    return (SalesforceBaseDTO)objectMapper.fromJson(responseString, typeToCast);
  }

  /**
   * Validate the response returned in case of unusual HTTP status
   */
  public void validateResponse(SalesforceResponseWrapper baseResponse, String queryURL) throws Exception {

    // The usage check runs before the status switch, so a usage limit exception wins even on a 200
    // response.
    int httpStatus = baseResponse.httpStatus;

    if (baseResponse.apiUsageHeader != null) {
      validateApiUsage(baseResponse.apiUsageHeader);
    }

    // Only 200 passes silently; the listed error codes throw, and any other status, such as 201 or
    // 503, is only logged, so the caller goes on to parse the body.
    switch (httpStatus) {
      case HttpStatus.SC_OK:
        break;
      case HttpStatus.SC_MULTIPLE_CHOICES:
        throw new SalesforceApiException("Multiple values found for the ID on " + queryURL);
      case HttpStatus.SC_NOT_MODIFIED:
        throw new SalesforceApiException("The concept has not changed: " + queryURL);
      case HttpStatus.SC_BAD_REQUEST:
        throw new SalesforceApiException("The request is not correct: " + queryURL);
      case HttpStatus.SC_UNAUTHORIZED:
        throw new SalesforceApiException("The request is not authorized");
      case HttpStatus.SC_FORBIDDEN:
        throw new SalesforceApiException("The current user has not the permissions to access the resource");
      case HttpStatus.SC_NOT_FOUND:
        throw new SalesforceApiException("Can not found the resource: " + queryURL);
      case HttpStatus.SC_METHOD_NOT_ALLOWED:
        throw new SalesforceApiException("Method not allowed for query: " + queryURL);
      case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
        throw new SalesforceApiException("Unsupported media type for request: " + queryURL);
      case HttpStatus.SC_INTERNAL_SERVER_ERROR:
        throw new SalesforceApiException("Internal server error during request: " + queryURL);
      default:
        logger.info("Unexpected http status {} for URL: {}", httpStatus, queryURL);
    }
  }

  /**
   * Validate the API usage header in the response. If the limit is exceeded, an exception is thrown
   */
  public void validateApiUsage(String apiUsage) throws Exception {

    // Logged before the null check, so a missing header shows up as null in the log.
    logger.info("API usage: {}", apiUsage);

    if (apiUsage == null) {
      return;
    }

    // Api-Usage=195/15000
    String[] headerValueSplitted = apiUsage.split("=");

    // Example: "Api-Usage=195/15000" splits into "Api-Usage" and "195/15000", then into 195 and
    // 15000; 195 < 15000 passes, while "15000/15000" throws. A value without exactly one "=" is
    // skipped with no check.
    if (headerValueSplitted.length == 2) {
      String[] usageValueSplitted = headerValueSplitted[1].split("/");

      try {
        // A non-numeric part is only logged below; the limit exception is not a
        // NumberFormatException, so it escapes this catch.
        int currentUsage = Integer.parseInt(usageValueSplitted[0]);
        int limit = Integer.parseInt(usageValueSplitted[1]);

        if (currentUsage >= limit) {
          throw new SalesforceApiLimitExceededException("Salesforce connector reached the limit of allowed requests: " + apiUsage);
        }

      } catch (NumberFormatException e) {
        logger.info("Api usage can not be validated: " + apiUsage);
      }
    }
  }

  /**
   * Append the base URL, the method name and the parameters if they are not null
   *
   * For example, build this:
   * <url>?&q=SELECT+Id+FROM+Artifact__c+ORDER+BY+Id
   */
  public String buildURL(String url, String... parameters) {
    // Example: buildURL("u", "q=X") yields "u?&q=X"; each parameter is prefixed with "&",
    // including the first, and no escaping is applied, so parameters must arrive already encoded.
    StringBuilder queryURL = new StringBuilder();
    queryURL.append(url);

    if (parameters != null && parameters.length > 0) {
      queryURL.append("?");
      for (String currentParameter : parameters) {
        queryURL.append("&").append(currentParameter);
      }
    }
    return queryURL.toString();
  }

  /**
   * Execute a list of SOQL queries
   */
  public SalesforceResultsWrapper executeBatchQueries(String url, List<String> queries) throws Exception {

    // Runs each query as one GET against the same endpoint and keeps every first page in order.
    SalesforceResultsWrapper response = new SalesforceResultsWrapper();

    int resultsIndex = 0;

    for (String currentQuery : queries) {
      SalesforceQueryPageDTO queryPageResult = (SalesforceQueryPageDTO)request(url, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE, "q=" + currentQuery);

      logger.info("Number of instances retrieved {}", queryPageResult.getRecords().size());
      response.resultsList.add(queryPageResult);

      // minorResultIndex tracks the page with the fewest records, keeping the earlier index on
      // ties; e.g. sizes 2000, 1500, 1500 give index 1. merge uses that page as its base.
      if (resultsIndex == 0 || queryPageResult.getRecords().size() < response.resultsList.get(response.minorResultIndex).getRecords().size()) {
        response.minorResultIndex = resultsIndex;
      }

      resultsIndex++;
    }
    return response;
  }

  /**
   * Retrieve the results of all the nextRecordsUrls
   */
  public SalesforceResultsWrapper executeBatchNextRecordsURLs(List<String> queries) throws Exception {
    // Same as executeBatchQueries, but each entry is a relative nextRecordsUrl appended to baseURL
    // with no query parameter.
    SalesforceResultsWrapper response = new SalesforceResultsWrapper();
    int resultsIndex = 0;

    for (String currentNextRecordURL : queries) {
      SalesforceQueryPageDTO queryPageResult = (SalesforceQueryPageDTO)request(baseURL + currentNextRecordURL, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE);
      logger.info("Numbers of instances retrieved {}", queryPageResult.getRecords().size());
      response.resultsList.add(queryPageResult);

      if (resultsIndex == 0 || queryPageResult.getRecords().size() < response.resultsList.get(response.minorResultIndex).getRecords().size()) {
        response.minorResultIndex = resultsIndex;
      }

      resultsIndex++;
    }
    return response;
  }

  /**
   * Merge the retrieved result instances using the id column as a reference
   */
  public SalesforceQueryPageDTO merge(SalesforceResultsWrapper resultsWrapper,
                                      Set<SalesforceQueryPageDTO> remainingInstances) {
    
    // With no pages there is nothing to merge, and the caller gets an empty page;
    // remainingInstances is left untouched in that case.
    if (resultsWrapper.resultsList.size() == 0) {
      return new SalesforceQueryPageDTO();
    }

    logger.info("Minor result index: {}", resultsWrapper.minorResultIndex);

    // Records left over from the previous call are appended after the fresh pages, so
    // minorResultIndex, which counts only fresh pages, still points at the right one.
    resultsWrapper.resultsList.addAll(remainingInstances);
    remainingInstances.clear();

    // The page with the fewest records is the merge base: only ids present in it receive fields
    // from the other pages.
    SalesforceQueryPageDTO minorResult = resultsWrapper.resultsList.remove(resultsWrapper.minorResultIndex);

    if (diagnosticMode) {
      StringBuilder builder = new StringBuilder();
      builder.append("\n\nMerging:\n");

      for (SalesforceQueryPageDTO page : resultsWrapper.resultsList) {
        builder.append("\tMerging page size " + page.getRecords().size()).append(" - ").append(page).append("\n");
      }
      logger.info(builder.toString());
    }

    // The base page's own next URL is collected too, but it is not cleared from the page as the
    // others are below.
    if (minorResult.getNextRecordsUrl() != null) {
      minorResult.addNextRecordsURLsList(minorResult.getNextRecordsUrl());
    }

    Iterator<SalesforceQueryPageDTO> resultsIterator = resultsWrapper.resultsList.iterator();

    while (resultsIterator.hasNext()) {

      SalesforceQueryPageDTO currentResult = resultsIterator.next();

      if (diagnosticMode) {
        logger.info("Copying results from {} to minor result, size {}", currentResult, currentResult.getRecords().size());
      }

      // The id we are using as the base to merge
      for (Map.Entry<String, Object> currentEntry : minorResult.getRecords().entrySet()) {

        String instanceId = currentEntry.getKey();
        Map<String, Object> value = (Map<String, Object>)currentEntry.getValue();

        // The remove method returns null if the id is not present
        Map<String, Object> mapToCopy = (Map<String, Object>)currentResult.getRecords().remove(instanceId);
        if (mapToCopy != null) {
          value.putAll(mapToCopy);
        }
      }

      // Each page's next URL is moved onto the base page's list, which the caller passes back as
      // nextRecordsURLsList to fetch the following pages of every split query.
      String nextRecordsURL = currentResult.getNextRecordsUrl();
      if (nextRecordsURL != null) {
        minorResult.addNextRecordsURLsList(nextRecordsURL);
        currentResult.setNextRecordsUrl(null);
      }

      // If the instances are empty the page object must be removed
      if (currentResult.getRecords().size() == 0) {
        resultsIterator.remove();
      } else {
        remainingInstances.add(currentResult);
      }
    }

    if (diagnosticMode) {
      StringBuilder stringBuilder = new StringBuilder();
      // Diagnostic dump of the result size, leftover pages and collected next URLs after the
      // merge.
      stringBuilder.append("\n\nMinor result instances: ").append(minorResult.getRecords().size());

      stringBuilder.append("\nRemaining instances:\n");
      Iterator<SalesforceQueryPageDTO> remainingInstancesIterator = remainingInstances.iterator();

      while (remainingInstancesIterator.hasNext()) {
        SalesforceQueryPageDTO currentResults = remainingInstancesIterator.next();
        stringBuilder.append("\n\tSize: ").append(currentResults.getRecords().size()).append("  Object: ").append(currentResults).append("\n");
      }
      stringBuilder.append("\nNext urls:").append(minorResult.getNextRecordsURLsList().toString());
      logger.info(stringBuilder.toString());
    }

    return minorResult;
  }

  /**
   * Build the SELECT clause of the queries according to the size limit of the queries
   */
  public List<String> buildQueries(String concept, Set<String> fields, List<String> whereClauses) throws Exception {

    // A null field set yields no queries at all, while an empty set yields one Id-only query
    // through buildSimpleQuery below.
    List<String> response = new ArrayList<>();

    if (fields == null) {
      return response;
    }

    // Each clause counts its length plus one separator, e.g. "PermissionsRead=true" adds 21.
    int whereClausesLength = 0;
    if (whereClauses != null) {
      for (String currentClause : whereClauses) {
        // Adding the space length
        whereClausesLength += currentClause.length() + 1;
      }
    }

    // Space left for the list of fields once the rest of the query is reserved
    int sizeLimit = 14985
                  - concept.length() // Concept string
                  - 1
                  - whereClausesLength
                  - 5 // WHERE
                  - 1
                  - 2
                  - 1
                  - 2;

    // Worked number: concept "User" with no where clauses gives 14985 - 4 - 1 - 0 - 5 - 1 - 2 - 1
    // - 2 = 14969.
    logger.info("Query size limit {} ", sizeLimit);

    int fieldsSize = fields.size();

    logger.info("Building select statement with {} fields", fieldsSize);

    int currentQueryLength;

    Iterator<String> fieldsIterator = fields.iterator();

    // The iterator is created before this early return but only used on the field path.
    if (fieldsSize == 0) {
      response.add(buildSimpleQuery(concept, whereClauses));
      return response;
    }

    // Each outer pass emits one query; a long field list is split over several queries, each
    // selecting Id plus a slice of the fields, so merge can join them by id later.
    while (fieldsIterator.hasNext()) {

      StringBuilder currentQueryStringBuilder = new StringBuilder();
      // "+" stands for a space because the query is sent URL-encoded in the q parameter.
      currentQueryStringBuilder.append("SELECT").append("+").append("Id");

      // SELECT Id
      currentQueryLength = currentQueryStringBuilder.length();

      // leave space for the rest of the query while adding fields
      while ((currentQueryLength + 40 + 1 < sizeLimit) && fieldsIterator.hasNext()) {
        String currentFieldName = fieldsIterator.next();
        currentQueryStringBuilder.append(",").append(currentFieldName);
        // SELECT <list of fields>
        currentQueryLength += currentFieldName.length() + 3;
      }

      // Example for concept "User" and field ProfileId with no where clauses:
      // "SELECT+Id,ProfileId+FROM+User+ORDER+BY+Id".
      currentQueryStringBuilder.append("+").append("FROM").append("+").append(concept).append("+");
      // FROM <concept>

      if (whereClauses != null) {
        int size = whereClauses.size();
        currentQueryStringBuilder.append("WHERE").append("+");

        // A single clause is appended alone; with more, the loop appends them two at a time with
        // no separator, so callers must put any needed joining text inside the clauses.
        if (size == 1) {
          currentQueryStringBuilder.append(whereClauses.get(0));
        } else {
          for (int index = 0; index < size; index++) {
            currentQueryStringBuilder.append(whereClauses.get(index));
            index++;
            currentQueryStringBuilder.append(whereClauses.get(index));
          }
        }
        currentQueryStringBuilder.append("+");
        // whereClause statement
      }

      // Every split query is ordered by Id, so their pages cover the records in the same order,
      // which keeps the base page's ids likely to be found in the other pages.
      currentQueryStringBuilder.append("ORDER+BY").append("+").append("Id");
      // Order by id ascending

      // Don't log the list of full queries to avoid performance problems
      if (diagnosticMode) {
        logger.info("Query length: {} \t\t Query: {}", currentQueryLength, currentQueryStringBuilder.toString());
      }
      response.add(currentQueryStringBuilder.toString());
    }

    return response;
  }

  /**
   *
   * This method orchestrate the previous methods to build the query by batches
   */
  public SalesforceQueryPageDTO getConceptEntries(String currentConcept, Set<String> fields,
                                                  List<String> whereClauses, boolean isQueryAll,
                                                  List<String> nextRecordsURLsList,
                                                  Set<SalesforceQueryPageDTO> remainingInstances) throws Exception {

    // The concept is checked first, even on the next-page path where it is not used otherwise.
    if (currentConcept == null) {
      throw new SalesforceApiException("Invalid concept");
    }
    String queryURL = null;

    // A non-null list means a follow-up call: only those next-page URLs are fetched, and fields,
    // whereClauses and isQueryAll are ignored.
    if (nextRecordsURLsList != null) {
      logger.info("Executing next page query");
      SalesforceResultsWrapper resultsWrapper = executeBatchNextRecordsURLs(nextRecordsURLsList);
      return merge(resultsWrapper, remainingInstances);
    }

    if (!isQueryAll) {
      // query.json returns live records; queryAll.json is chosen when isQueryAll is set.
      queryURL = baseURL + "/services/data/v32.0/query.json";
    } else {
      queryURL = baseURL + "/services/data/v32.0/queryAll.json";
    }
    logger.info("Executing query for the first time");

    // First call for a concept: build the split queries, run them and merge the first pages; the
    // returned page's next URL list drives the next call.
    List<String> queriesList = buildQueries(currentConcept, fields, whereClauses);
    SalesforceResultsWrapper resultsWrapper = executeBatchQueries(queryURL, queriesList);
    return merge(resultsWrapper, remainingInstances);
  }

  /**
   * Start the salesforce client and send the login data to get the auth token and the base URL of the organization to crawl
   */
  public void start() throws Exception {
    // The client is started before the token request so the POST has a working HTTP client.
    salesforceClient.start();

    SalesforceResponseWrapper responseWrapper = getAccessTokenData();
    SalesforceAccessTokenDTO accessTokenDTO = getAccessTokenDTOFromString(responseWrapper.body);

    // Set before baseURL, so every request made after start() carries the token.
    salesforceClient.setAccessToken(accessTokenDTO.getAccess_token());

    // here is the crucial part where we store the base url
    baseURL = normalize(accessTokenDTO.getInstance_url());
    // queryApiPath is used by getUserByAlias; other query methods build the same path from baseURL
    // themselves.
    queryApiPath = baseURL + "/services/data/v32.0/query.json";
  }

  /**
   * Shuts the HTTP client down; no token or state here is cleared, so the instance is not usable
   * for requests afterwards without start().
   */
  public void shutdown() {
    salesforceClient.shutdown();
  }

  /**
   * Execute the POST request to get the access token
   */
  protected SalesforceResponseWrapper getAccessTokenData() throws Exception {

    UrlEncodedFormEntity entity = encodeData();
    // Production logs in on the login host, otherwise on the test host; both use the same token
    // path.
    String accessTokenURL = isProductionEnvironment ? "https://login.salesforce.com/services/oauth2/token" : "https://test.salesforce.com/services/oauth2/token";
    // the setting connectors.salesforce.login_url names another login host, such as a local one
    String loginURL = System.getProperty(ConfigurationComponent.SALESFORCE_LOGIN_URL);
    if (loginURL != null) {
      accessTokenURL = accessTokenURL.replaceFirst("^https://[^/]+", loginURL);
    }

    SalesforceResponseWrapper postResponse = salesforceClient.doPostRequest(accessTokenURL, entity);

    // A failing status throws here, so getAccessTokenDTOFromString only sees bodies from accepted
    // responses.
    validateResponse(postResponse, accessTokenURL);

    return postResponse;
  }

  /**
   * Return all the concepts in the organization for the current user
   */
  public SalesforceSObjectMap getAvailableSObjects() throws Exception {

    //  <baseURL>/services/data/v32.0/sobjects.json
    String getSObjectsURL = baseURL + "/services/data/v32.0/sobjects.json";
    // Needs start() first, since baseURL is null before it; the SObjectDeserializer turns the list
    // into the map returned.
    SalesforceSObjectList availableConcepts = (SalesforceSObjectList)request(getSObjectsURL, SalesforceConstants.SALESFORCE_SOBJECT_LIST_TYPE);
    return availableConcepts.getSobjects();
  }
  
  /**
   * Return the metadata about the current concept
   */
  public SalesforceSObjectDescribeDTO getSObjectMetadata(String currentConcept) throws Exception {
    //  <baseURL>/services/data/v32.0/sobjects/<concept>/describe.json
    StringBuilder queryURL = new StringBuilder();
    // Example: concept "Account" gives
    // "<baseURL>/services/data/v32.0/sobjects/Account/describe.json", which is also the cache key.
    queryURL.append(baseURL)
        .append("/services/data/v32.0")
        .append("/sobjects")
        .append("/")
        .append(currentConcept)
        .append("/describe")
        .append(".json");

    String queryString = queryURL.toString();

    // Cache hit skips the request; because the key includes baseURL, entries cannot mix
    // organizations.
    SalesforceSObjectDescribeDTO objectDescribeDTO = conceptMetadataCache.get(queryString);

    if (objectDescribeDTO == null) {
      // A miss fetches and stores the describe result before returning it.
      objectDescribeDTO = (SalesforceSObjectDescribeDTO)request(queryString, SalesforceConstants.SALESFORCE_SOBJECT_DESCRIBE_TYPE);
      conceptMetadataCache.put(queryString, objectDescribeDTO);

      return objectDescribeDTO;
    }

    if (diagnosticMode) {
      logger.info("Metadata for concept {} was found in cache", currentConcept);
    }
    return objectDescribeDTO;
  }

  /**
   * Build the current query according to the parameters and execute the request, then it process the response returned
   */
  public SalesforceBaseDTO request(String url, Type typeToCast, String... parameters) throws Exception {
    // Parameters are appended unescaped, so SOQL must already be URL-encoded by the caller.
    String queryURL = buildURL(url, parameters);
    SalesforceResponseWrapper getResponse = salesforceClient.doGetRequest(queryURL);
    // Validation runs before parsing, so error statuses throw instead of being parsed into DTOs.
    validateResponse(getResponse, queryURL.toString());
    return processGetResponse(getResponse.body, typeToCast);
  }

  /**
   * Check which fields in the metadata are Id fields and which are the fields not including the Id and the child relationships
   */
  public SalesforceFieldsWrapper getFields(SalesforceSObjectDescribeDTO sObjectDescribeDTO) {
    // The holder's collections are attached before they are filled, so the returned wrapper sees
    // everything added below.
    SalesforceFieldsWrapper fieldsHolder = new SalesforceFieldsWrapper();

    List<String> idFields = new ArrayList<>();
    // A TreeMap keeps field names sorted, which orders the diagnostic dump and any iteration over
    // this map.
    Map<String, String> fieldTypesByFieldNames = new TreeMap<>();
    List<String> childRelationships = new ArrayList<>();

    fieldsHolder.idFields = idFields;
    fieldsHolder.fieldTypeByFieldName = fieldTypesByFieldNames;
    fieldsHolder.childRelationships = childRelationships;

    if (sObjectDescribeDTO.getFields() != null) {
      for (SalesforceDescribeFieldDTO currentField : sObjectDescribeDTO.getFields()) {
        // Id is left out of the type map since every query already selects it, but it still lands
        // in idFields when its soap type is tns:ID.
        if (!currentField.getName().equals("Id")) {
          fieldTypesByFieldNames.put(currentField.getName(), currentField.getType());
        }
        // Id-typed fields are found by soap type, e.g. a lookup such as OwnerId is listed here and
        // also kept in the type map.
        if (currentField.getName() != null
          && currentField.getSoapType() != null
          && currentField.getSoapType().equals("tns:ID")) {
          idFields.add(currentField.getName());
        }
      }
    }

    if (sObjectDescribeDTO.getChildRelationships() != null) {
      for (SalesforceChildRelationshipFieldDTO currentChildRelationship : sObjectDescribeDTO.getChildRelationships()) {
        String relationshipName = currentChildRelationship.getRelationshipName();
        // Child relationships without a name are skipped.
        if (relationshipName != null) {
          childRelationships.add(relationshipName);
        }
      }
    }

    if (diagnosticMode) {
      StringBuilder builder = new StringBuilder();
      builder.append("\n\nId fields:\n");

      for (String currentIdField : idFields) {
        builder.append("\tID field: ").append(currentIdField).append("\n");
      }

      builder.append("\n\nFields with types:\n");

      for (String key : fieldTypesByFieldNames.keySet()) {
        builder.append("\t").append(key).append(" - ").append(fieldTypesByFieldNames.get(key)).append("\n");
      }

      builder.append("\n\nChild Relationships:\n");
      for (String name : childRelationships) {
        builder.append("\t").append(name).append("\n");
      }
      logger.info(builder.toString());
    }
    return fieldsHolder;
  }

  /**
   * Convert the data of a concept object into a document to be sent to Solr
   */
  public SalesforceDocumentChildWrapper processMetadata(Map<String, Object> instanceData, SalesforceFieldsWrapper fieldsHolder, Set<String> acls) {
    // Delegates to SalesforceMetadataUtil, passing baseURL so the built document ids share the
    // same prefix deleteFromSolr uses.
    SalesforceDocumentChildWrapper documentChildWrapper = SalesforceMetadataUtil.processInstanceData(instanceData, baseURL, fieldsHolder, acls, diagnosticMode);
    return documentChildWrapper;
  }

  /**
   * Remove the Ids in the given set from Solr
   */
  public void deleteFromSolr(Set<String> toDelete, ConnectorJob job) throws Exception {
    // An empty set sends no delete at all.
    Iterator<String> idsIterator = toDelete.iterator();

    StringBuilder deleteBatchQuery = new StringBuilder();
    int deleteCounter = 0;

    // Ids are deleted in batches of up to 10 per delete query
    while (idsIterator.hasNext()) {
      // Ids are prefixed with baseURL and escaped for Solr; each clause matches the exact id or
      // any id beginning with it plus "#".
      String id = baseURL + "/" + idsIterator.next();
      String escapedID = ClientUtils.escapeQueryChars(id);
      deleteBatchQuery.append(String.format("_query_:{!field f='id' v='%s'} OR _query_:{!prefix f='id' v='%s#'}", escapedID, escapedID));

      // Batches hold up to 10 ids: e.g. 23 ids are sent as three delete documents of 10, 10 and 3,
      // the last flushed because the iterator has no next.
      if (deleteCounter < 9 && idsIterator.hasNext()) {
        deleteBatchQuery.append(" OR ");
        deleteCounter++;
        continue;
      }

      if (diagnosticMode) {
        logger.info("Deleting query batch: {}", deleteBatchQuery.toString());
      }

      PipelineDocument delete = PipelineDocument.newDeleteByQuery(deleteBatchQuery.toString(), false);
      // Each batch goes through the job pipeline as a delete-by-query document; the false flag is
      // passed as-is to PipelineDocument.
      job.process(delete);

      // Reset so the next id starts a fresh batch.
      deleteCounter = 0;
      deleteBatchQuery = new StringBuilder();
    }
  }

  /**
   * Load all the users with associated profile Ids
   */
  public void loadUsers() throws Exception {
    // With one short field, buildQueries gives exactly one query:
    // "SELECT+Id,ProfileId+FROM+User+ORDER+BY+Id".
    Set<String> fields = new HashSet<>();
    fields.add("ProfileId");

    List<String> queriesList = buildQueries("User", fields, null);

    // Any other count is only logged and the method returns without loading, so later ACL steps
    // then find no profile users.
    if (queriesList.size() != 1) {
      logger.info("Problem generating queries: {}" + queriesList.toString());
      return;
    }

    try {
      // The iterator pages through the query results, presumably via next-page URLs, using this
      // service for requests.
      SalesforceUsersIterator usersIterator = new SalesforceUsersIterator(this, baseURL, queriesList.get(0));
      int usersCount = 0;

      while (usersIterator.hasNext()) {
        SalesforceQueryPageDTO usersList = usersIterator.next();
        SalesforceRecordsDTO userRecords = usersList.getRecords();

        logger.info("Loaded {} users", userRecords.size());
        usersCount += userRecords.size();

        for (Map.Entry<String, Object>  currentEntry : userRecords.entrySet()) {
          Map<String, Object> currentUserMap = (Map<String, Object>)currentEntry.getValue();
          String profileId = (String)currentUserMap.get("ProfileId");

          // Each record key is taken as the user id and mapped to its profile;
          // loadAdministratorUsers and loadPermissionSetAssignment read this mapping.
          crawlDB.addUserIdToProfile(currentEntry.getKey(), profileId);
        }
        // Committed once per page, so users from fully processed pages stay stored even if a later
        // page fails.
        crawlDB.commit();
      }
      logger.info("Total users loaded : {}", usersCount);

      if (diagnosticMode) {
        logger.info("User Ids by Profile Id:\n {}", objectMapper.toJson(crawlDB.getUsersIdByProfileIdMap()));
      }
    } catch (Exception e) {
      logger.error("Error while retrieving users", e);
      // Every failure, including API limit errors, is logged and rethrown as ConnectorException.
      throw new ConnectorException("Error while retrieving users", e);
    }
  }

  /**
   * Add the users with a profile name equals to "System Administrator"
   */
  public void loadAdministratorUsers() throws Exception {
    List<String> whereClauses = new ArrayList<>();

    StringBuilder builder = new StringBuilder();

    // Builds name='System+Administrator', with "+" as the encoded space.
    builder.append("name");
    builder.append("=");
    builder.append("'");
    builder.append("System+Administrator");
    builder.append("'");
    whereClauses.add(builder.toString());

    // An empty field set makes buildQueries use buildSimpleQuery:
    // "SELECT+Id+FROM+Profile+WHERE+name='System+Administrator'+ORDER+BY+Id".
    List<String> queriesList = buildQueries("Profile", Collections.<String>emptySet(), whereClauses);

    if (queriesList.size() != 1) {
      logger.info("Problem generating queries: {}" + queriesList.toString());
      return;
    }

    try {
      SalesforceAdminProfileIterator adminUsersIterator = new SalesforceAdminProfileIterator(this, baseURL, queriesList.get(0));
      int adminCount = 0;

      while (adminUsersIterator.hasNext()) {
        SalesforceQueryPageDTO administratorsList = adminUsersIterator.next();
        SalesforceRecordsDTO administratorRecords = administratorsList.getRecords();
        int profilesFound = administratorRecords.size();
        adminCount += profilesFound;

        logger.info("System Administrator profiles found: {}", profilesFound);

        // A page with no profile returns at once, skipping the total log and the diagnostic dump
        // below.
        if (profilesFound == 0) {
          logger.info("System Administrator profile was not found");
          return;
        }

        // Only the first profile id of each page is used; its users, as stored by loadUsers,
        // become admin users.
        String systemProfileId = administratorRecords.keySet().iterator().next();
        crawlDB.addAdminUserList(crawlDB.getUserIdsByProfileId(systemProfileId));
        crawlDB.commit();
      }
      logger.info("Total admin profiles loaded: {}", adminCount);
    } catch (Exception e) {
      logger.error("Error while retrieving admin users", e);
      throw new ConnectorException("Error while retrieving admin users", e);
    }

    if (diagnosticMode) {
      logger.info("System administrators loaded({}): {}", crawlDB.getAdminUsers().size(), objectMapper.toJson(crawlDB.getAdminUsers()));
    }
  }

  /**
   * Load all permissions sets, including the profileId users associated to the permission set Id
   */
  public void loadPermissionSetAssignment() throws Exception {
    Set<String> fields = new HashSet<>();
    fields.add("AssigneeId");
    fields.add("PermissionSetId");
    // The dotted field comes back nested, as a "PermissionSet" map holding "ProfileId", which
    // getProfileIdFromPermissionSet reads.
    fields.add("PermissionSet.ProfileId");

    List<String> queriesList = buildQueries("PermissionSetAssignment", fields, null);

    if (queriesList.size() != 1) {
      logger.info("Problem generating queries: {}" + queriesList.toString());
      return;
    }

    try {
      // Paged with the same iterator type as users.
      SalesforceUsersIterator permissionSetIterator = new SalesforceUsersIterator(this, baseURL, queriesList.get(0));
      int permissionSetCount = 0;

      while (permissionSetIterator.hasNext()) {
        SalesforceQueryPageDTO permissionSetAssignmentsList = permissionSetIterator.next();
        SalesforceRecordsDTO permissionSetAssignmentRecords = permissionSetAssignmentsList.getRecords();

        logger.info("Loaded {} permissions set assignments", permissionSetAssignmentRecords.size());
        permissionSetCount += permissionSetAssignmentRecords.size();

        for (Map.Entry<String, Object>  currentEntry : permissionSetAssignmentRecords.entrySet()) {
          Map<String, Object> currentPermissionSetAssignmentMap = (Map<String, Object>)currentEntry.getValue();

          String permissionSetId = (String)currentPermissionSetAssignmentMap.get("PermissionSetId");
          String userId = (String)currentPermissionSetAssignmentMap.get("AssigneeId");

          // The assignee is always linked to the permission set, independently of the profile step
          // below.
          crawlDB.addAuthorizedUserToPermissionSet(userId, permissionSetId);

          if (diagnosticMode) {
            logger.info("Authorized users for permissionSet {}: {}", permissionSetId, crawlDB.getAuthorizedUserByPermissionSetId(permissionSetId));
          }

          // Returns "" when the permission set has no profile, so the lookup below finds no users
          // and nothing more is added.
          String profileId = getProfileIdFromPermissionSet(currentPermissionSetAssignmentMap);

          if (profileId != null) {

            // Users come from the profile map loadUsers filled, so that must already have run for
            // profile-based access to be recorded.
            List<String> profileUsersList = crawlDB.getUserIdsByProfileId(profileId);

            if (profileUsersList != null) {
              if (diagnosticMode) {
                logger.info("Authorized users of profile {} for permissionSet {}: {}", new Object[] {profileId, permissionSetId, profileUsersList});
              }
              // Every user of the permission set's profile is authorized for that set as well,
              // e.g. a profile with three users adds all three to the set.
              crawlDB.addAuthorizedUsersListToPermissionSet(profileUsersList, permissionSetId);
            }
          }
        }
      }

      logger.info("Total permission sets loaded: {}", permissionSetCount);
    } catch (Exception e) {
      logger.error("Error while retrieving permission sets", e);
      throw new ConnectorException("Error while retrieving permission sets", e);
    }

    if (diagnosticMode) {
      logger.info("Authorized users by permission Set Id:\n {}", objectMapper.toJson(crawlDB.getAuthorizedUsersByPermissionSet()));
    }
  }

  /**
   * Load all the object permissions where the objects are only the ones configured by the user
   */
  public void loadObjectPermissions() throws Exception {
    // Reads which permission set (ParentId) grants read access on which object type (SobjectType).
    Set<String> fields = new HashSet<>();
    fields.add("ParentId");
    fields.add("SobjectType");

    List<String> whereClauses = new ArrayList<>();
    // Only permissions with read access are loaded.
    whereClauses.add("PermissionsRead=true");

    List<String> queriesList = buildQueries("ObjectPermissions", fields, whereClauses);

    if (queriesList.size() != 1) {
      logger.info("Problem generating queries: {}" + queriesList.toString());
      return;
    }

    try {
      SalesforceObjectPermissionsIterator objectPermissionsIterator = new SalesforceObjectPermissionsIterator(this, baseURL, queriesList.get(0));
      int objectPermissionCount = 0;

      while (objectPermissionsIterator.hasNext()) {
        SalesforceQueryPageDTO objectPermissionsList = objectPermissionsIterator.next();
        SalesforceRecordsDTO objectPermissionRecords = objectPermissionsList.getRecords();

        logger.info("Loaded {} object permissions", objectPermissionRecords.size());
        objectPermissionCount += objectPermissionRecords.size();

        // Computed per page; admin users are added to every configured concept found on that page.
        boolean addAdministratorUsers = crawlDB.getAdminUsers() != null && !crawlDB.getAdminUsers().isEmpty();

        for (Map.Entry<String, Object>  currentEntry : objectPermissionRecords.entrySet()) {
          Map<String, Object> currentObjectPermissionMap = (Map<String, Object>)currentEntry.getValue();

          String conceptName = (String)currentObjectPermissionMap.get("SobjectType");
          // Concepts not configured for the crawl are skipped; conceptsList must be non-null here.
          if (!conceptsList.contains(conceptName)) {
            continue;
          }

          if (diagnosticMode) {
            logger.info("Storing authorized users for concept: {}", conceptName);
          }

          String permissionSetId = (String)currentObjectPermissionMap.get("ParentId");

          // Uses the sets loadPermissionSetAssignment built, so that must run before this method.
          Set<String> authorizedUsers = crawlDB.getAuthorizedUserByPermissionSetId(permissionSetId);

          if (authorizedUsers != null) {

            crawlDB.addAuthorizedUsersToObjectName(authorizedUsers, conceptName);
            if (diagnosticMode) {
              logger.info("Adding authorized users from permission set id: [{}], to object: [{}]", permissionSetId, conceptName);
            }
          } else {
            if (diagnosticMode) {
              logger.info("No authorized users were found for object {}", conceptName);
            }
          }

          // Admins are added even when the permission set has no authorized users, so a configured
          // concept with read permission still gets them.
          if (addAdministratorUsers) {
            crawlDB.addAuthorizedUsersToObjectName(crawlDB.getAdminUsers(), conceptName);

            if (diagnosticMode) {
              logger.info("Adding system administrator users to object {}", conceptName);
            }
          }
        }
      }

      logger.info("Total object permissions loaded : {}", objectPermissionCount);
    } catch (Exception e) {
      logger.error("Error while retrieving object permissions", e);
      throw new ConnectorException("Error while retrieving object permissions", e);
    }

    if (diagnosticMode) {
      logger.info("User Ids by concept name:\n {}", objectMapper.toJson(crawlDB.getUserIdsByObjectName()));
    }
  }

  /**
   * Get authorized users for the given concept
   */
  public Set<String> getAuthorizedUsersByConcept(String concept) {
    // A null map means the ACL loading steps have not filled the DB; an empty set is returned
    // instead of null.
    if (crawlDB.getUserIdsByObjectName() == null) {
      logger.info("Users were not retrieved");
      return Collections.emptySet();
    }

    Set<String> response = crawlDB.getAuthorizedUsersByObjectName(concept);

    if (diagnosticMode) {
      logger.info("Authorized users for concept {}: {}", concept, (response != null ? response.toString() : "[Null]"));
    }
    // Never returns null, so callers can iterate the result directly.
    return (response != null ? response : Collections.<String>emptySet());
  }

  /**
   * Get PermissionSet ProfileId
   */
  private String getProfileIdFromPermissionSet(Map<String, Object> permissionSetAssignmentMap) {
    // Reads the nested map produced for the PermissionSet.ProfileId field; the "PermissionSet"
    // entry must be present.
    Map<String, Object> permissionSetMap = (Map<String, Object>)permissionSetAssignmentMap.get("PermissionSet");
    String profileId = (String)permissionSetMap.get("ProfileId");

    // A missing profile id becomes "", never null.
    return (profileId != null ? profileId : "");
  }

  /**
   * Get user Id by alias
   */
  public String getUserByAlias(String alias) throws Exception {

    Set<String> fields = new HashSet<>();
    fields.add("alias");

    List<String> whereClauses = new ArrayList<>();

    StringBuilder builder = new StringBuilder();

    builder.append("alias");
    builder.append("=");
    builder.append("'");
    // Escape backslashes and quotes so the alias stays inside the SOQL string literal
    builder.append(alias == null ? null : alias.replace("\\", "\\\\").replace("'", "\\'"));
    builder.append("'");
    whereClauses.add(builder.toString());

    // Yields one query such as "SELECT+Id,alias+FROM+User+WHERE+alias='jdoe'+ORDER+BY+Id".
    List<String> queriesList = buildQueries("User", fields, whereClauses);

    if (queriesList.size() != 1) {
      logger.info("Problem generating queries: {}", queriesList.toString());
      return null;
    }

    // Uses queryApiPath, which start() sets, so this call fails before start().
    SalesforceQueryPageDTO userPageDTO = (SalesforceQueryPageDTO)request(queryApiPath, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE, "q=" + queriesList.get(0));
    logger.info("Retrieved user {}", userPageDTO.getRecords().size());
    if (userPageDTO.getRecords().size() == 0) {
      logger.info("No users were retrieved");
      return null;
    }

    // When several users match, the first record key in the map's iteration order is used.
    String key = (String)userPageDTO.getRecords().keySet().toArray()[0];
    Map<String, Object> userMap = (Map<String, Object>)userPageDTO.getRecords().get(key);

    // The Id field of that record is returned, not the map key.
    String response = (String)userMap.get("Id");

    logger.info("user id retrieved {}", response);
    return response;
  }

  /**
   * Build query when there are not fields
   */
  private String buildSimpleQuery(String concept, List<String> whereClauses) {
    // Used only when no fields are requested, so the query selects Id alone.
    StringBuilder simpleQueryStringBuilder = new StringBuilder();
    simpleQueryStringBuilder.append("SELECT").append("+").append("Id");

    simpleQueryStringBuilder.append("+").append("FROM").append("+").append(concept).append("+");
    // FROM <concept>

    if (whereClauses != null) {
      int size = whereClauses.size();
      simpleQueryStringBuilder.append("WHERE").append("+");

      // Same clause joining as buildQueries: one clause alone, otherwise pairs appended with no
      // separator.
      if (size == 1) {
        simpleQueryStringBuilder.append(whereClauses.get(0));
      } else {
        for (int index = 0; index < size; index++) {
          simpleQueryStringBuilder.append(whereClauses.get(index));
          index++;
          simpleQueryStringBuilder.append(whereClauses.get(index));
        }
      }
      simpleQueryStringBuilder.append("+");
      // whereClause statement
    }

    // Ordered by Id like the field queries, so both query forms page in the same order.
    simpleQueryStringBuilder.append("ORDER+BY").append("+").append("Id");

    return simpleQueryStringBuilder.toString();
  }

  /**
   * Execute the given SOQL if the URL is null, if the URL is not null use that URL instead
   */
  public SalesforceQueryPageDTO executeSOQL(String soql, String nextRecordsURL) throws Exception {

    // Without a next URL the SOQL is sent as the q parameter as given, so it must already be
    // URL-encoded, e.g. via encodeSOQLQuery.
    if (nextRecordsURL == null) {
      return (SalesforceQueryPageDTO)request(baseURL + "/services/data/v32.0/query.json", SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE, "q=" + soql);
    } else {
      // A next URL is a path relative to the instance, so it is appended to baseURL.
      return (SalesforceQueryPageDTO)request(baseURL + nextRecordsURL, SalesforceConstants.SALESFORCE_QUERY_PAGE_TYPE);
    }
  }

  /**
   * Return the id for the given instance Data
   */
  private String getConceptDataId(Map<String, Object> conceptData) {
    // Null when the record has no Id entry; a non-string Id value would fail the cast.
    return (String)conceptData.get("Id");
  }

  /**
   * Validate that the Id field is present into the document to be sent to the pipeline
   */
  public void validateConceptData(Map<String, Object> conceptData, String contentType) throws SalesforceInvalidSOQLException {
    String id = getConceptDataId(conceptData);

    // A user-supplied SOQL that does not select Id is reported by content type, since documents
    // cannot be identified without it.
    if (id == null) {
      throw new SalesforceInvalidSOQLException("Content type " + contentType + " is missing Id field.");
    }
  }

  /**
   * Add plus symbol and encode the other URL parameters
   */
  public String encodeSOQLQuery(String soqlQuery) {
    // Each run of whitespace becomes one "+", e.g. "SELECT  Id FROM A WHERE x < 5" turns into
    // "SELECT+Id+FROM+A+WHERE+x+%3c+5"; only "<" and ">" are percent-encoded.
    soqlQuery = soqlQuery.replaceAll("\\s+", "+");
    soqlQuery = soqlQuery.replaceAll("<", "%3c");
    soqlQuery = soqlQuery.replaceAll(">", "%3E");
    return soqlQuery;
  }

  /**
   * Add a new concept to the list
   */
  public void addConcept(String conceptName) {
    // A null or empty set is replaced by a new HashSet, so an empty set given to the constructor
    // stops being shared with its caller once a concept is added.
    if (conceptsList == null || conceptsList.size() == 0) {
      conceptsList = new HashSet<>();
    }
    conceptsList.add(conceptName);
  }
}
