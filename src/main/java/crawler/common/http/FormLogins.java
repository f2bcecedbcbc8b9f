package crawler.common.http;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in to sites whose pages are behind a login form: the form's parameters are posted to its
 * action, and the session cookie it sets stays in the client's cookie store. A credential logs in
 * again when its session's time to live (ttl, in milliseconds) has passed; one without a ttl logs
 * in once.
 */
public class FormLogins {

  private static final Logger LOG = LoggerFactory.getLogger(FormLogins.class);

  private final List<HttpCredential> credentials = new ArrayList<>();
  private final boolean diagnosticMode;
  /**
   * Time of each credential's last complete login, in epoch milliseconds. It is only touched under
   * the lock of login.
   */
  private final Map<HttpCredential, Long> logins = new HashMap<>();

  public FormLogins(HttpCredential[] credentials, boolean diagnosticMode) {
    for (HttpCredential credential : credentials) {
      // Only form credentials are kept, and their type is compared ignoring case.
      if (HttpCredential.FORM_TYPE.equalsIgnoreCase(credential.getType())) {
        this.credentials.add(credential);
      }
    }
    this.diagnosticMode = diagnosticMode;
  }

  /**
   * Synchronized so that threads sharing a client do not log in with the same credential at the
   * same time.
   */
  public synchronized void login(CloseableHttpClient client) throws IOException {
    for (HttpCredential credential : credentials) {
      if (!expired(credential, logins)) {
        continue;
      }
      // Each parameter map is posted in turn. Cookies set by earlier posts go with later ones
      // through the client's cookie store.
      for (Map<String, String> params : credential.getMultiFormParams()) {
        HttpPost post = new HttpPost(credential.getAction());
        List<NameValuePair> form = new ArrayList<>();
        params.forEach((name, value) -> form.add(new BasicNameValuePair(name, value)));
        post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        try {
          HttpResponse resp = client.execute(post);
          int status = resp.getStatusLine().getStatusCode();
          // The body is consumed so that the connection can return to the pool.
          EntityUtils.consume(resp.getEntity());
          // An error status stops the login before the credential is recorded, so the next call
          // tries it again.
          if (status >= 400) {
            throw new IOException("Form login to " + credential.getAction() + " failed with HTTP status " + status);
          }
        } finally {
          post.releaseConnection();
        }
      }
      if (diagnosticMode) {
        LOG.info("Logged in with the form of {}", credential.getAction());
      }
      // Recorded only after every form of the credential succeeded.
      logins.put(credential, System.currentTimeMillis());
    }
  }

  /**
   * True when the credential has not logged in yet, or its session's time to live has passed.
   */
  static boolean expired(HttpCredential credential, Map<HttpCredential, Long> logins) {
    Long last = logins.get(credential);
    if (null == last) {
      return true;
    }
    try {
      // A login at 1000 with a ttl of 500 counts as expired once the clock passes 1500. A missing
      // ttl fails the unboxing, and such a credential never expires.
      return last + credential.getTTL() < System.currentTimeMillis();
    } catch (NullPointerException noTtl) {
      return false;
    }
  }
}
