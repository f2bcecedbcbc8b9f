package crawler.common.http;

import crawler.common.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Brings links to one form, so that one page is known by one URL: the scheme and host in lower
 * case, no default port, the path with "." and ".." resolved, characters that a URI may not hold
 * percent-encoded in the page's character set, and, as configured, no query, no anchor, and a
 * trailing slash on a path whose last segment has no extension.
 */
public class HttpLinkNormalizer {

  private final boolean appendSlash;
  private final boolean dropQuery;
  private final boolean dropAnchor;

  public HttpLinkNormalizer(boolean appendSlash, boolean dropQuery, boolean dropAnchor) {
    this.appendSlash = appendSlash;
    this.dropQuery = dropQuery;
    this.dropAnchor = dropAnchor;
  }

  public String normalize(String url, String charSet) throws MalformedURLException, UnsupportedEncodingException {
    // Checked first so that an unknown character set ends as the checked
    // UnsupportedEncodingException rather than as the unchecked exception Charset.forName would
    // throw below.
    if (!Charset.isSupported(charSet)) {
      throw new UnsupportedEncodingException(charSet);
    }
    URL parsed = new URL(url.trim());
    // URL accepts some links without a host, such as "file:/x", and these have no page to crawl.
    if (parsed.getHost().isEmpty()) {
      throw new MalformedURLException("No host in " + url);
    }
    URI uri;
    try {
      // The URI constructor throws on characters a URI may not hold, such as spaces, so they are
      // percent-encoded before parsing.
      uri = new URI(Utils.encodeURL(parsed.toExternalForm(), Charset.forName(charSet))).normalize();
    } catch (URISyntaxException e) {
      throw new MalformedURLException(e.getMessage());
    }
    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    // normalize() keeps leading ".." segments that would climb above the root; they are dropped,
    // so "/../../a" becomes "/a".
    while (path.startsWith("/..")) {
      path = path.substring(3).isEmpty() ? "/" : path.substring(3);
    }
    String lastSegment = path.substring(path.lastIndexOf('/') + 1);
    // "/docs" becomes "/docs/", while "/a.html" and "/" stay as they are.
    if (appendSlash && !lastSegment.isEmpty() && !lastSegment.contains(".")) {
      path += "/";
    }
    StringBuilder res = new StringBuilder(uri.getScheme().toLowerCase(Locale.ROOT)).append("://");
    if (uri.getRawUserInfo() != null) {
      res.append(uri.getRawUserInfo()).append('@');
    }
    // getHost() is null when the authority isn't a valid server name for URI; the host and port
    // then come from the URL parse.
    String host = uri.getHost() != null ? uri.getHost() : parsed.getHost();
    int port = uri.getHost() != null ? uri.getPort() : parsed.getPort();
    res.append(host.toLowerCase(Locale.ROOT));
    if (port != -1 && port != parsed.getDefaultPort()) {
      res.append(':').append(port);
    }
    res.append(path);
    if (!dropQuery && uri.getRawQuery() != null) {
      res.append('?').append(uri.getRawQuery());
    }
    if (!dropAnchor && uri.getRawFragment() != null) {
      res.append('#').append(uri.getRawFragment());
    }
    return res.toString();
  }
}
