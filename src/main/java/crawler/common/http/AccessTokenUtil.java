/*
 * Builds a URL-encoded form body for an access-token request from a config map. It collects the
 * name/value pairs of the f.params list, then those of f.secretParams, and lets URIBuilder encode
 * them as a query string.
 */
package crawler.common.http;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

public class AccessTokenUtil {

  private AccessTokenUtil() {
  }

  public static String buildAccessTokenRequestBody(final Map<String, Object> accessTokenConfig)
      throws URISyntaxException {
    // Both lists must be present, since a missing key makes the stream call throw
    // NullPointerException. Order is kept, so params [a=1] and secrets [s=2] give a=1&s=2, without
    // a leading question mark.
    List<NameValuePair> params = new ArrayList<>();
    ((List<Map<String, String>>) accessTokenConfig.get("f.params")).stream()
        .forEach(p -> params.add(new BasicNameValuePair(p.get("name"), p.get("value"))));
    ((List<Map<String, String>>) accessTokenConfig.get("f.secretParams")).stream()
        .forEach(p -> params.add(new BasicNameValuePair(p.get("name"), p.get("value"))));
    return new URIBuilder().addParameters(params).build().getRawQuery();
  }

}
