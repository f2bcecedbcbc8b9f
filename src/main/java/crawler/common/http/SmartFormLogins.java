/*
 * login walks the SAML-type credentials kept by the constructor and skips each one that
 * FormLogins.expired, judged against this class's own logins map, reports as still live. For each
 * remaining credential, read fetches the login page, a form is chosen for each parameter set,
 * submission builds the request, and read returns the answering page. That page becomes the one
 * searched for the next set. Every request shares the caller's cookie store through a fresh
 * context, which is how the session carries from step to step. login is synchronized, so callers
 * log in one at a time and the logins map is only touched under that lock.
 */
package crawler.common.http;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in through login pages (SAML and other "smart" forms): the page at the credential's login
 * URL is read, the form that holds inputs of all the credential's parameter names is filled in
 * (keeping its other inputs, such as hidden tokens) and submitted to its action, and each further
 * parameter set fills in a form of the page that answered. The session's cookies stay in the
 * cookie store. Logins are repeated when their time to live has passed, as with {@link FormLogins}.
 * With JavaScript-enabled authentication the browser logs in instead, and this does nothing.
 */
public class SmartFormLogins {

  private static final Logger LOG = LoggerFactory.getLogger(SmartFormLogins.class);

  private final List<HttpCredential> credentials = new ArrayList<>();
  private final boolean diagnosticMode;
  private final boolean jsEnabledAuth;
  /**
   * When each credential last finished logging in, in epoch milliseconds. A credential absent from
   * this map logs in on the next call.
   */
  private final Map<HttpCredential, Long> logins = new HashMap<>();

  public SmartFormLogins(HttpCredential[] credentials, boolean diagnosticMode, boolean jsEnabledAuth) {
    for (HttpCredential credential : credentials) {
      if (HttpCredential.SAML_TYPE.equalsIgnoreCase(credential.getType())) {
        this.credentials.add(credential);
      }
    }
    this.diagnosticMode = diagnosticMode;
    this.jsEnabledAuth = jsEnabledAuth;
  }

  public synchronized void login(CloseableHttpClient client, BasicCookieStore cookieStore) throws IOException {
    // No request is made and no login time is recorded in this case.
    if (jsEnabledAuth) {
      return;
    }
    for (HttpCredential credential : credentials) {
      if (!FormLogins.expired(credential, logins)) {
        continue;
      }
      Document page = read(client, cookieStore, new HttpGet(credential.getLoginLink()));
      for (Map<String, String> params : credential.getMultiFormParams()) {
        // The first form in document order that holds an element named by every parameter is
        // chosen. For example, parameters user and pass pass over a search form that holds only q.
        // With no match, login throws, and any later credentials are not tried in this call.
        Element form = page.select("form").stream()
            .filter(f -> params.keySet().stream().allMatch(name -> !f.select("[name=" + name + "]").isEmpty()))
            .findFirst()
            .orElseThrow(() -> new IOException("No form with the inputs " + params.keySet() + " at "
                + credential.getLoginLink()));
        // The answer to this step becomes the page in which the next parameter set looks for its
        // form, so the login page itself is read only once.
        page = read(client, cookieStore, submission(form, params));
      }
      if (diagnosticMode) {
        LOG.info("Logged in through {}", credential.getLoginLink());
      }
      // The time is recorded only after every step succeeded, so a credential whose login failed
      // is tried again on the next call.
      logins.put(credential, System.currentTimeMillis());
    }
  }

  private static HttpUriRequest submission(Element form, Map<String, String> params) throws IOException {
    Map<String, String> values = new LinkedHashMap<>();
    // The form's own fields are collected first so that hidden inputs are sent unchanged. Buttons
    // are skipped, and a checkbox or radio is kept only when it carries checked.
    for (Element input : form.select("input[name], select[name], textarea[name]")) {
      String type = input.attr("type").toLowerCase();
      if (!type.equals("submit") && !type.equals("button") && !type.equals("image")
          && (!(type.equals("checkbox") || type.equals("radio")) || input.hasAttr("checked"))) {
        values.put(input.attr("name"), input.tagName().equals("textarea") ? input.text() : input.val());
      }
    }
    // The credential's values override same-named form fields. LinkedHashMap keeps the form's
    // field order and appends any new names at the end.
    values.putAll(params);
    List<NameValuePair> fields = new ArrayList<>();
    values.forEach((name, value) -> fields.add(new BasicNameValuePair(name, value)));
    // An action is resolved against the page's base URL. A form without an action goes back to the
    // page it came from, which read sets to the final URL after redirects.
    String action = form.hasAttr("action") ? form.absUrl("action") : form.baseUri();
    // Only a get method sends the fields in the query. Any other method, or none, posts them
    // URL-encoded as UTF-8.
    if ("get".equalsIgnoreCase(form.attr("method"))) {
      try {
        return new HttpGet(new URIBuilder(action).addParameters(fields).build());
      } catch (URISyntaxException e) {
        throw new IOException("Invalid form action " + action, e);
      }
    }
    HttpPost post = new HttpPost(action);
    post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
    return post;
  }

  /**
   * The page that the request ends at, after redirects.
   */
  private static Document read(CloseableHttpClient client, BasicCookieStore cookieStore, HttpUriRequest request)
      throws IOException {
    HttpClientContext context = HttpClientContext.create();
    context.setCookieStore(cookieStore);
    try {
      HttpResponse resp = client.execute(request, context);
      int status = resp.getStatusLine().getStatusCode();
      // The body is read before the status is checked, so the entity is consumed even when the
      // answer is an error.
      String body = null == resp.getEntity() ? "" : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
      if (status >= 400) {
        throw new IOException("Login request to " + request.getURI() + " failed with HTTP status " + status);
      }
      // The redirect locations recorded in this context give the URL the page finally came from,
      // which Jsoup then uses as the base for relative form actions. With no redirects, it is the
      // request's own URL.
      List<URI> redirects = context.getRedirectLocations();
      String url = null == redirects || redirects.isEmpty() ? request.getURI().toString()
          : redirects.get(redirects.size() - 1).toString();
      return Jsoup.parse(body, url);
    } finally {
      ((HttpRequestBase) request).releaseConnection();
    }
  }
}
