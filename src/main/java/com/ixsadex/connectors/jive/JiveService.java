/*
 * Talks to a Jive instance's REST API: it obtains and refreshes OAuth tokens, builds query URLs,
 * sends GET requests through the shared JiveClient and turns the JSON bodies into maps or page
 * wrappers. The access token lives in the client while the refresh token is kept here, and
 * performRequest uses them to retry once after an authorization failure. Responses pass through
 * removeSecurityString before parsing, and higher-level helpers such as getFirstSpace and
 * findRootSpace chain these requests to walk the place hierarchy. The constructor sets up caches
 * and a JSON parser, and stop() clears them and shuts the client down.
 */
package com.ixsadex.connectors.jive;

import com.codahale.metrics.MetricRegistry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.JsonParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.impl.json.JsonParser;
import com.ixsadex.connectors.jive.exception.JiveException;
import com.ixsadex.connectors.jive.exception.JiveUnauthorizedException;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.util.JiveLRUCache;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JiveApiVersionWrapper;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JiveOauthResponseWrapper;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;
import com.ixsadex.connectors.jive.wrapper.JiveResponseWrapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveService {

    public static enum Service {
        CONTENTS, PLACES, ANNOUNCEMENTS, PEOPLE
    }

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private final Logger logger = LoggerFactory.getLogger(JiveService.class);

    private JiveClient jiveClient;
    /**
     * Null until the first successful token request; performRequest uses its presence to choose
     * refreshing over a fresh token request.
     */
    private String refreshToken;
    private boolean diagnosticMode;

    private Gson objectMapper;
    private JiveContext jiveContext;

    private int batchSize;
    private String currentType;
    private Service currentService;
    private String nextBatchUrl;


    private String currentBatchUrl;
    private String startTime;
    private boolean hasNext = true;

    private DateTimeFormatter dateFormatter;

    private java.util.Map<String, String> placeDisplayNameByPlaceURL;

    /**
     * Group 1 captures the numeric id at the end of a place URL, for example
     * "/api/core/v3/places/1234" yields "1234".
     */
    private Pattern pattern = Pattern.compile(".*/api/core/v3/places/(\\d+)");

    // Cache for entitlements
    private Map<String, String> entitlementsCache;
    

    private JsonParser jsonParser;
    private JsonParserStageConfig jsonParserConfig;
    
    public JiveService(JiveClient jiveClient, JiveContext jiveContext, boolean diagnosticMode) {
        this.jiveClient = jiveClient;
        this.diagnosticMode = diagnosticMode;
        this.batchSize = jiveContext.batchSize;
        this.jiveContext = jiveContext;
        this.nextBatchUrl = null;
        // Pattern covers milliseconds and a numeric zone offset, for example
        // "2020-01-02T03:04:05.678+0000".
        this.dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        final GsonBuilder builder = new GsonBuilder();
        this.objectMapper = builder.create();

        if (jiveContext.enableSecurityTrimming) {
            // Created only when security trimming is enabled, so every other use, including
            // stop(), must check the same flag first.
            placeDisplayNameByPlaceURL = Collections.synchronizedMap(new JiveLRUCache<String, String>(100));
        }

        // Unlike the place cache this one is not wrapped in a synchronized map, so concurrent
        // callers need their own locking.
        this.entitlementsCache = new JiveLRUCache<String, String>(1000);
          
        jsonParser = new JsonParser(new MetricRegistry());
        jsonParserConfig = new JsonParserStageConfig("parserForJiveJsonFields", null, true, true, Collections.emptyList(), JsonParserStageConfig.ListHandling.MULTIVALUED, ParserStageConfig.ErrorHandling.FAIL);
        jsonParser.init(jsonParserConfig);
        
        logger.info("JiveService created");
    }

    /**
     * Passes the stored refresh token and the flag to JiveUtil to build the form body, then
     * oauthRequest stores the new tokens; the success message is logged only if no exception was
     * thrown.
     */
    public void getOrRefreshAccessToken(boolean isRefreshToken) throws Exception {

        UrlEncodedFormEntity entity = JiveUtil.encodeData(refreshToken, jiveContext, isRefreshToken);

        oauthRequest(entity);

        String message = isRefreshToken ? "RefreshToken" : "AccessToken";
        logger.info(message + " successfully retrieved");

    }

    /**
     * Ask Jive for a new access token.
     *
     * @throws Exception In case something went wrong
     */
    public void getAccessToken() throws Exception {
        getOrRefreshAccessToken(false);
    }

    /**
     * Posts the form to "<instance>/oauth2/token" using the client id and secret as credentials.
     */
    private void oauthRequest(UrlEncodedFormEntity entity) throws Exception {
        String accessTokenURL = jiveContext.jiveInstanceURL + "/oauth2/token";

        JiveResponseWrapper postResponse = jiveClient.post(accessTokenURL, jiveContext.clientId, jiveContext.clientSecret, entity);

        try {
            JiveUtil.validateHttpResponseStatus(accessTokenURL, postResponse.httpStatus);
        } catch (JiveException e) {
            String response = new String(postResponse.body, "UTF-8");
            // For client errors the client id is removed from the response text before it goes
            // into the exception message, and the cause is wrapped as JiveUnauthorizedException;
            // any other failure is rethrown unchanged.
            if (response.contains("unauthorized_client") || response.contains("invalid_client")) {
                String message = response.replace(": " + jiveContext.clientId, "") + " - " + e.getMessage();
                throw new JiveUnauthorizedException(message, e);
            } else {
                throw e;
            }
        }

        JiveOauthResponseWrapper oauthWrapper =
                objectMapper.fromJson(new String(postResponse.body, "UTF-8"), JiveConstants.JIVE_OAUTH_TOKEN_TYPE);

        // The access token goes to the client for later requests, while the refresh token stays in
        // this service for performRequest to use.
        jiveClient.setAccessToken(oauthWrapper.access_token);
        refreshToken = oauthWrapper.refresh_token;
    }


    public void stop() {
        if (jiveContext.enableSecurityTrimming) {
            placeDisplayNameByPlaceURL.clear();
        }

        entitlementsCache.clear();

        jiveClient.shutdown();
    }


    /**
     * Joins the instance URL, the path and the parameters with "&", for example path "/p" with
     * ["a=1","b=2"] gives "<instance>/p?a=1&b=2"; with no parameters it returns without "?" and
     * without the diagnostic log.
     */
    private String buildQuery(String path, List<String> parameters) {
        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append(jiveContext.jiveInstanceURL);
        queryStringBuilder.append(path);

        int parameterSize = parameters.size();
        if (parameters == null || parameterSize == 0) {
            return queryStringBuilder.toString();
        }
        queryStringBuilder.append("?");

        int counter = 0;
        while(counter < parameterSize - 1) {
            queryStringBuilder.append(parameters.get(counter)).append("&");
            counter++;
        }

        queryStringBuilder.append(parameters.get(parameterSize-1));
        if (diagnosticMode) {
            logger.info("Build query: {}", queryStringBuilder.toString());
        }
        return queryStringBuilder.toString();
    }

    /**
     * Return a string without the first security string that can be present.
     *
     * @param responseWrapper the jive response wrapper
     * @return The json string which is valid.
     */
    private String removeSecurityString(JiveResponseWrapper responseWrapper) throws UnsupportedEncodingException {
        String body = new String(responseWrapper.body, "UTF-8");
        // A body that does not start with "throw" is returned unchanged; otherwise everything up
        // to and including the first ";" is dropped, so "throw x;{...}" becomes "{...}".
        if (!body.startsWith("throw")) {
            return body;
        }

        int startJsonIndex = body.indexOf(";");

        return body.substring(startJsonIndex + 1, body.length());
    }

    @SuppressWarnings("unchecked")
    public String getResourcesSelfRef(Map<String, Object> contentData) {
        // Expects contentData.resources.self.ref to exist; a missing level gives a
        // NullPointerException and a value of another type gives a ClassCastException.
        Map<String, Object> resourcesMap = (Map<String, Object>) contentData.get("resources");
        Map<String, Object> htmlMap = (Map<String, Object>) resourcesMap.get("self");

        return (String) htmlMap.get("ref");

    }


    /**
     * The only request method here that recovers from an authorization failure: it fetches a
     * token, refreshing if a refresh token exists, and retries exactly once; a second failure, or
     * any failure without OAuth, propagates.
     */
    public JiveResponseWrapper performRequest(String query) throws Exception {
        logger.info("Jive query: {}", query);

        JiveResponseWrapper responseWrapper = jiveClient.get(query);

        try {
            JiveUtil.validateHttpResponseStatus(query, responseWrapper.httpStatus);
        } catch (JiveUnauthorizedException e) {
            if (jiveContext.useOAuth) {
                // maybe AccessToken has expired, try to get a new one with the refresh token
                getOrRefreshAccessToken(refreshToken != null);
                responseWrapper = jiveClient.get(query);
                JiveUtil.validateHttpResponseStatus(query, responseWrapper.httpStatus);
            } else {
                throw e;
            }
        }
        return responseWrapper;
    }

    /**
     * OPEN and MEMBER_ONLY groups map to "all", PRIVATE and SECRET to the group's display name,
     * and any other or missing type to null.
     */
    private String getGroupDisplayName(Map<String, Object> groupMap) {
        String groupType = (String) groupMap.get("groupType");
        if (groupType == null) {
            return null;
        }

        if(diagnosticMode) {
        logger.info ("Processing group type: {}" , groupType);
        } 
        
        if (groupType.equals("OPEN") || groupType.equals("MEMBER_ONLY")) {
            return "all";
        } else if (groupType.equals("PRIVATE") || groupType.equals("SECRET")) {
            return (String) groupMap.get("displayName");
        } else {
            return null;
        }
    }

    public Map<String, Object> getUser(String userEmail) throws Exception {

        // The email is appended to the path without encoding.
        String queryURL = new StringBuilder()
                .append(jiveContext.jiveInstanceURL)
                .append("/api/core/v3")
                .append("/people")
                .append("/email")
                .append("/")
                .append(userEmail)
                .toString();

        JiveResponseWrapper responseWrapper = jiveClient.get(queryURL);
        JiveUtil.validateHttpResponseStatus(queryURL, responseWrapper.httpStatus);
        String cleanResponseString = removeSecurityString(responseWrapper);

        // Gson parses the object into a raw map, so JSON numbers arrive as Double.
        Map<String, Object> userDataMap = objectMapper.fromJson(cleanResponseString, Map.class);

        return userDataMap;

    }

    public Map<String, Object> getUserRoles(String userId) throws Exception {

        String queryURL = new StringBuilder()
                .append(jiveContext.jiveInstanceURL)
                .append("/api/core/v3")
                .append("/people")
                .append("/")
                .append(userId)
                .append("/roles")
                .toString();

        JiveResponseWrapper responseWrapper = jiveClient.get(queryURL);
        JiveUtil.validateHttpResponseStatus(queryURL, responseWrapper.httpStatus);
        String cleanResponseString = removeSecurityString(responseWrapper);

        Map<String, Object> userDataMap = objectMapper.fromJson(cleanResponseString, Map.class);

        return userDataMap;

    }

    public void addOutcomeTypes(
            PipelineDocument document,
            List<java.util.Map<String, Object>> fieldValue) {
        // Each outcome-type map is serialized back to a JSON string so the field holds one string
        // value per entry.
        List<String> outcomeTypesList = new ArrayList<String>();
        for(java.util.Map <String, Object>currentOutcomeTypeData: fieldValue) {
            String outcomeTypeString = objectMapper.toJson(currentOutcomeTypeData);
            outcomeTypesList.add(outcomeTypeString);
        }
        document.setField("outcomeTypes_ss", outcomeTypesList);
    }
    
    /**
     * Unlike performRequest this does not retry after an authorization failure; the elapsed time
     * of the GET is always logged, but the URL only in diagnostic mode.
     */
    public JivePageWrapper doRequest(String queryURL) throws Exception {

        if(jiveContext.diagnosticMode) {
            logger.info ("Requesting next content batch: {}",queryURL);
        };
        final long startTime = System.currentTimeMillis();

        JiveResponseWrapper responseWrapper = jiveClient.get(queryURL);

        final long endTime = System.currentTimeMillis();

        logger.info("getContentBatch time: {} ms", endTime-startTime);

        JiveUtil.validateHttpResponseStatus(queryURL, responseWrapper.httpStatus);
        String cleanResponseString = removeSecurityString(responseWrapper);

        return objectMapper.fromJson(cleanResponseString, JiveConstants.JIVE_PAGE_TOKEN_TYPE);

    }

    public java.util.Map<String, Object> getPlaceByEntityDescriptor(String objectTypeId, String objectId) {

        try
        {
            List<String> parameters = new ArrayList<>();
            // Both ids are substituted literally into the filter, for example ids "37" and "100"
            // give "filter=entityDescriptor(37,100)".
            parameters.add("filter=entityDescriptor(__object_type_id__,__object_id__)"
            .replace("__object_type_id__", objectTypeId)
            .replace("__object_id__", objectId));

            String query = buildQuery("/api/core/v3/places", parameters);

            JivePageWrapper responseWrapper = this.doRequest(query);

            // Null or multiple results give an empty map; an empty list makes get(0) throw, and
            // the catch below also turns that into an empty map.
            if (responseWrapper.list == null || responseWrapper.list.size() > 1) {
                // there should not be more than one place for a given entity descriptor
                logger.warn("Several places were found");
                return Collections.emptyMap();
            } else {
                return responseWrapper.list.get(0);
            }
        }
        catch(Exception e) {

            logger.error("Error while querying specific place", e);
            return Collections.emptyMap();

        }
    }

    /**
     * Do a single request of any type
     * @param queryURL the request url
     * @return the response as a map
     */
    public java.util.Map<String, Object> doSingleRequest(String queryURL) throws Exception {
        if(jiveContext.diagnosticMode) {
            logger.
            info ("Requesting url: {}",queryURL);
        }
        final long startTime = System.currentTimeMillis();

        JiveResponseWrapper responseWrapper = jiveClient.get(queryURL);

        final long endTime = System.currentTimeMillis();

        logger.info("Request time: {} ms", endTime-startTime);

        JiveUtil.validateHttpResponseStatus(queryURL, responseWrapper.httpStatus);
        String cleanResponseString = removeSecurityString(responseWrapper);

        return objectMapper.fromJson(cleanResponseString, JiveConstants.JIVE_ITEM_TOKEN_TYPE);
    }


    public JiveApiVersionWrapper getJiveApiVersion() throws Exception {
        StringBuilder apiVersionUrl = new StringBuilder();
        apiVersionUrl.append(jiveContext.jiveInstanceURL).append("/api/version");

        // Goes through performRequest, so an expired access token is renewed before this call
        // fails.
        JiveResponseWrapper responseWrapper = performRequest(apiVersionUrl.toString());
        String cleanResponseString = removeSecurityString(responseWrapper);
        JiveApiVersionWrapper versionWrapper = objectMapper.fromJson(cleanResponseString, JiveConstants.JIVE_VERSION_TOKEN_TYPE);

        logger.info(versionWrapper.toString());
        return versionWrapper;
    }

    public Map<String, Object> getFirstSpace() throws Exception {

        // Asks for one place of type space starting at index 0 sorted by creation date ascending,
        // which selects the earliest created space.
        List<String> parameters = new ArrayList<>();
        parameters.add(JiveConstants.FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)").replaceAll(Matcher.quoteReplacement("space")));
        parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
        parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement("1")));
        parameters.add("sort=dateCreatedAsc");

        String query = buildQuery("/api/core/v3/places", parameters);
        JivePageWrapper response = doRequest(query);
        // The result is accepted only when the page list is not empty, and the first list element
        // is returned.
        if (response.list != null && !response.list.isEmpty()) {
            return response.list.get(0);
        } else {
            throw new JiveException("Can not retrieve seed space");
        }
    }

    /**
     * Build the query to retrieve a batch of groups
     *
     * @return a next batch query build with the right parameters
     */
    public String generateGroupBatchQuery() {
        List<String> parameters = new ArrayList<>();
        parameters.add(JiveConstants.FILTER_TYPE_PARAMETER_PATTERN.matcher(
                "filter=type(__content_name__)").replaceAll("group"));

        parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
        // The count comes from the context's batch size, and only the id field is requested to
        // keep the page small.
        parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement(jiveContext.batchSize + "")));

        parameters.add("fields=id");

        return buildQuery("/api/core/v3/places",parameters);
    }


    /**
     *
     * Find the Jive root space
     *
     * @return the url of the root space
     * @throws Exception if the call to Jive API doesn't return anything
     */
    public String findRootSpace() throws Exception {
        String rootSpace=null;

        try {

            logger.info("Finding root space");
            Map<String, Object> anySpaceData = getFirstSpace();

            // If the first space has no parent, it is the root itself and its own URL is returned.
            String space = (String) anySpaceData.get("parent");
            if (space == null) {
                return getResourcesSelfRef(anySpaceData);
            }

            boolean rootSpaceFound = false;

            while(!rootSpaceFound) {

                // Each step costs one request, so the number of calls equals the depth of the
                // starting space below the root.
                Map<String, Object> spaceData = this.doSingleRequest(space);
                String currentParent = (String) spaceData.get("parent");

                if (currentParent == null)		// check if root is reached
                {
                    rootSpace = space;
                    rootSpaceFound = true;
                    break;
                }
                space = currentParent;
            }

        }
        catch(Exception e) {
            logger.error("root space can not be retrieved", e);
            throw new JiveException("Can not retrieve root space");
        }
        return rootSpace;
    }
}
