package crawler.common.filesystem.util;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.DirectoryScopes;
import com.google.api.services.drive.DriveScopes;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP and JSON plumbing of Google's APIs, the credentials of a data source, and the retry
 * pause. The settings {@value #ROOT_URL} and {@value #TOKEN_URL} point the clients at other hosts
 * than Google's.
 */
public class GoogleDriveUtil {

  public static final String ROOT_URL = "connectors.google.root_url";
  public static final String TOKEN_URL = "connectors.google.token_url";

  public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
  public static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

  private static final Logger LOG = LoggerFactory.getLogger(GoogleDriveUtil.class);

  private GoogleDriveUtil() {
  }

  public static String getRootUrl() {
    // Falls back to the Directory API's own root URL when the setting is absent.
    return System.getProperty(ROOT_URL, Directory.DEFAULT_ROOT_URL);
  }

  /**
   * A service account's credentials, when its email and P12 key file are given (acting for the
   * service account id as its user, when given), else the credentials of an OAuth client with its
   * refresh token.
   */
  public static GoogleCredential getGoogleCredentials(String serviceAccountId, String serviceAccountEmail,
      String privateKeyFile, String privateKeyPassword, String clientId, String clientSecret, String refreshToken)
      throws IOException {
    // The TOKEN_URL setting moves the token server for both kinds of credential.
    GoogleCredential.Builder builder = new GoogleCredential.Builder().setTransport(HTTP_TRANSPORT)
        .setJsonFactory(JSON_FACTORY).setTokenServerEncodedUrl(System.getProperty(TOKEN_URL, GoogleOAuthConstants.TOKEN_SERVER_URL));
    // A service account needs both the email and the key file. With either one missing, the OAuth
    // client path is taken even if a key file was given.
    if (!Strings.isNullOrEmpty(serviceAccountEmail) && !Strings.isNullOrEmpty(privateKeyFile)) {
      String password = Strings.isNullOrEmpty(privateKeyPassword) ? "notasecret" : privateKeyPassword;
      PrivateKey key;
      try (InputStream in = new FileInputStream(privateKeyFile)) {
        key = SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(), in, password, "privatekey",
            password);
      } catch (GeneralSecurityException e) {
        // Key-store errors are wrapped so that callers handle a single IOException.
        throw new IOException("Could not read the private key of " + privateKeyFile, e);
      }
      // An empty service account id becomes null, so no user is acted for. The scopes are
      // read-only groups of the directory and read-only Drive.
      return builder.setServiceAccountId(serviceAccountEmail).setServiceAccountPrivateKey(key)
          .setServiceAccountScopes(Set.of(DirectoryScopes.ADMIN_DIRECTORY_GROUP_READONLY, DriveScopes.DRIVE_READONLY))
          .setServiceAccountUser(Strings.emptyToNull(serviceAccountId)).build();
    }
    // The refresh token is set after build, on the credential itself.
    return builder.setClientSecrets(clientId, clientSecret).build().setRefreshToken(refreshToken);
  }

  /**
   * Waits before the next try of a call: 2^attempt seconds, and up to one second more.
   */
  public static void doExponentialBackoff(int attempt, String call, Exception e) throws InterruptedException {
    // Attempt 0 waits 1000 to 1999 ms and attempt 3 waits 8000 to 8999 ms. The random part keeps
    // parallel callers from retrying in step.
    long wait = (1000L << attempt) + ThreadLocalRandom.current().nextInt(1000);
    LOG.warn("{} failed ({}), trying again in {} ms", call, e.getMessage(), wait);
    // An interrupt ends the wait with InterruptedException, which goes to the caller.
    Thread.sleep(wait);
  }
}
