package crawler.common.tokenauth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to request new access token with caching until it is not expired.
 * Expiration time is determined by the response "expires_in" field.
 */
public class AccessTokenRequester {

    private static final Logger LOG = LoggerFactory.getLogger(AccessTokenRequester.class);

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private CloseableHttpClient client;

    /**
     * Url for POST request with urlencoded body
     */
    private final String url;

    /**
     * Urlencoded body of POST request
     */
    private final String body;

    /**
     * Starts empty so the first requestToken call matches it and performs a request.
     */
    private String accessToken = "";

    /**
     * Zero until the first successful request, so the first getAccessToken call always fetches.
     */
    private long tokenExpirationTime; // milliseconds

    public AccessTokenRequester(CloseableHttpClient client, String url, String body) {
        this.client = client;
        this.url = url;
        this.body = body;
    }

    /**
     * Method returns cached token if it's not expired.
     * Requests to server otherwise.
     *
     * @return access token
     */
    public String getAccessToken() {
        // Expiry is checked without a lock; concurrent expired callers are collapsed inside
        // requestToken.
        if (tokenExpirationTime < System.currentTimeMillis()) {
            LOG.info("Access token expired.");
            accessToken = getNewAccessToken();
        }
        return accessToken;
    }

    /**
     * Requests a new token from the server, regardless of the cached token's expiration.
     *
     * @return new access token
     */
    public String getNewAccessToken() {
        // Passing the cached token lets requestToken tell whether another thread already replaced
        // it.
        return requestToken(accessToken);
    }

    /**
     * Method is synchronized to make one request on several simultaneous calls with allowed transient state.
     *
     * @param currentToken token from caller thread
     * @return actual access token
     */
    private synchronized String requestToken(String currentToken) {
        // mean that someone already renewed a token
        if (!currentToken.equals(accessToken)) {
            // Another thread renewed while this one waited for the lock, so its token is returned
            // without a second request.
            return accessToken;
        }

        LOG.info("Requesting new access token");
        LOG.debug("Requesting new access token from: " + url);
        HttpPost request = new HttpPost(url);
        request.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        request.setProtocolVersion(HttpVersion.HTTP_1_1);
        request.setEntity(new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED));

        try (CloseableHttpResponse response = client.execute(request)) {
            // Decoded with the platform default charset.
            String responseStr = new String(response.getEntity().getContent().readAllBytes());
            Map<String, Object> result = objectMapper.readValue(responseStr, Map.class);
            LOG.debug("Access token request response fields: {}", result.keySet());

            // A non-string field fails here; a missing or blank value is rejected below and is not
            // cached.
            String newToken = (String) result.get("access_token");
            if (StringUtils.isBlank(newToken)) {
                throw new AccessTokenException("Could not get access token. Request response: " + responseStr);
            }
            accessToken = newToken;

            // A missing expires_in makes the decrement throw NullPointerException; a non-integer
            // value fails the cast.
            Integer expiresIn = (Integer) result.get("expires_in");
            // we will get updated token this time before it expires
            expiresIn--;
            // Example: expires_in 3600 becomes 3599, so the token is refreshed one second early,
            // 3,599,000 ms from now.
            tokenExpirationTime = System.currentTimeMillis() + expiresIn * 1000;

        } catch (IOException e) {
            // Only I/O failures are wrapped; parsing and cast errors from the response propagate
            // unchanged.
            throw new AccessTokenException("Access token request failed.", e);
        }

        return accessToken;
    }

}
