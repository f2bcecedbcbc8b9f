/*
 * Turns connector credentials into a JAAS Kerberos login and keeps optional SSO session cookies
 * fresh. The constructor picks one credential source in turn: a base64 keytab written to a temp
 * file, then a keytab path, then a principal plus password. When a keytab or principal is present,
 * it builds Krb5LoginModule options. initLoginContext must run before login, because login uses
 * the LoginContext it creates; close removes the temp keytab file if one was written.
 * fetchSSOLoginCookiesIfNeeded keeps its expiry in a field shared across calls, so after a 200
 * response the endpoint is not called again until the ttl has passed.
 */
package com.ixsadex.connectors.spnego;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpnegoAuthImpl implements SpnegoAuth {

  private static final Logger LOG = LoggerFactory.getLogger(SpnegoAuthImpl.class);

  private String spn;
  private Oid spnNameType;
  private LoginContext loginContext;
  private Map<String, String> loginOptions;
  /**
   * Set only for a decoded base64 keytab, so close never deletes a keytab the user supplied by
   * path.
   */
  private File tmpKeytabFile;
  /**
   * Epoch millis after which SSO cookies are refetched; the initial -1 makes the first check
   * always fetch, and Long.MAX_VALUE (no ttl) means never refetch.
   */
  private long loginSessionCookieExpires = -1;
  private String principalName;
  private String password;
  private String loginContextName;
  private File keytab;
  /**
   * Set only in the principal-plus-password case with no keytab; otherwise LoginContext receives a
   * null callback handler.
   */
  private NamePasswordCallbackHandler namePasswordCallbackHandler;

  public SpnegoAuthImpl(String loginConfigName, String spn, Oid spnNameType, String principalName, String keytabFilePath, String keytabBase64, String password, boolean diagnosticMode) throws Exception {
    this.spn = spn;
    this.spnNameType = spnNameType;
    this.loginContextName = loginConfigName;
    this.principalName = principalName;
    this.password = password;
    keytab = null;
    // A base64 keytab wins over a path, and either keytab wins over a password; with both
    // keytabBase64 and password set, the password is still stored but no callback handler is made.
    if (StringUtils.isNotBlank(keytabBase64)) {
      // A new temp file is created on each construction and is removed only by close.
      this.tmpKeytabFile = File.createTempFile("tmpkt", ".keytab");
      FileUtils.writeByteArrayToFile(this.tmpKeytabFile, Base64.getDecoder().decode(keytabBase64));
      keytab = tmpKeytabFile;
    } else if (StringUtils.isNotBlank(keytabFilePath)) {
      keytab = new File(keytabFilePath);
    } else if (StringUtils.isNotBlank(principalName) && StringUtils.isNotBlank(password)) {
      namePasswordCallbackHandler = new NamePasswordCallbackHandler(principalName, password);
    }

    // With a keytab, Krb5LoginModule reads keys from its canonical path and may also use the
    // ticket cache; the debug flag follows diagnosticMode.
    if (keytab != null) {
      // Generate our own login configuration on the fly...
      this.loginOptions = new HashMap<>();
      loginOptions.put("refreshKrb5Config", "true");
      loginOptions.put("debug", String.valueOf(diagnosticMode));
      loginOptions.put("useKeyTab", "true");
      loginOptions.put("storeKey", "true");
      loginOptions.put("keyTab", keytab.getCanonicalPath());
      loginOptions.put("principal", principalName);
      loginOptions.put("useTicketCache", "true");
    } else if (StringUtils.isNotBlank(principalName)) {
      loginOptions = new HashMap<>();
      loginOptions.put("refreshKrb5Config", "true");
      loginOptions.put("debug", String.valueOf(diagnosticMode));
      // and what about a client using kinit they've logged in manually on the shell?
      loginOptions.put("useKeyTab", "false");
      loginOptions.put("principal", principalName);
      loginOptions.put("useTicketCache", "true");
    }
  }

  public void initLoginContext() throws Exception {
    // An empty name is passed when none is configured; a generated configuration ignores the name
    // anyway, since it returns the same entry for any name.
    String contextName = "";
    if (StringUtils.isNotBlank(loginContextName)) {
      contextName = loginContextName;
    }
    try {
      // Logging in right away means a successful init leaves the context already holding the
      // authenticated Subject.
      this.loginContext = new LoginContext(contextName, null, namePasswordCallbackHandler, createLoginConfiguration());
      login();
    } catch (LoginException e) {
      // The message gathers krb5.conf, the keytab path and the options map for diagnosis, and the
      // LoginException is kept as the cause.
      String errorMessage = String.format("Could not perform spnego/kerberos login. java.security.krb5.conf = %s,, Keytab file = %s, login config = %s",
          System.getProperty("java.security.krb5.conf"),
          keytab != null? keytab.getCanonicalPath() : keytab,
          loginOptions);
      throw new Exception(errorMessage, e);
    }
  }

  public Configuration createLoginConfiguration() {
    // A null Configuration makes LoginContext fall back to the JVM-wide JAAS configuration, looked
    // up by the context name.
    if (loginOptions == null) {
      return null;
    }
    return new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // A single REQUIRED module means login succeeds only if Krb5LoginModule succeeds.
        return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, loginOptions)};
      }
    };
  }

  public void close() {
    FileUtils.deleteQuietly(tmpKeytabFile);
  }

  /**
   * Needs initLoginContext first, since loginContext is null until then; each call logs in again
   * on the same context.
   */
  public Subject login() throws LoginException {
    loginContext.login();
    return loginContext.getSubject();
  }

  /**
   * A keytab or password alone does not count; only a nonblank principal or login context name
   * makes this true.
   */
  public boolean hasCustomLoginConfig() {
    return StringUtils.isNotBlank(this.principalName) || StringUtils.isNotBlank(loginContextName);
  }

  /**
   * Synchronized so callers sharing one instance don't both refetch or race on
   * loginSessionCookieExpires.
   */
  public synchronized void fetchSSOLoginCookiesIfNeeded(CloseableHttpClient client, BasicCookieStore basicCookieStore, String kerberosSSOLoginEndpoint, Long ttl, boolean diagnosticMode) throws IOException {
    // Might need to authenticate first and get auth cookies.. to do that we'll hit some
    //  magic login endpoint and that returns us cookies.
    if (StringUtils.isBlank(kerberosSSOLoginEndpoint)) {
      return;
    }
    long currentTime = System.currentTimeMillis();
    // if no loginSessionCookiesExpireTime, or if loginSessionCookies have expired then we need to get new ones
    if (currentTime > loginSessionCookieExpires) {
      LOG.info("SSO login session cookies need fetched because currentTime={} is greater than loginSessionCookieExpiresTime={}", currentTime, loginSessionCookieExpires);
      fetchSSOLoginCookies(client, basicCookieStore, kerberosSSOLoginEndpoint, ttl, diagnosticMode, currentTime);
    } else {
      if (diagnosticMode) {
        LOG.info("SSO login session cookies still valid for {} ms", loginSessionCookieExpires - currentTime);
      }
    }
  }

  private void fetchSSOLoginCookies(CloseableHttpClient client, BasicCookieStore basicCookieStore, String kerberosSSOLoginEndpoint, Long ttl, boolean diagnosticMode, long currentTime) throws IOException {
    HttpGet realLogin = new HttpGet(kerberosSSOLoginEndpoint);
    // No cookies are copied here; the diagnostic log reads basicCookieStore, so it shows only what
    // the client stored there.
    try (CloseableHttpResponse response = client.execute(realLogin)) {
      // Any status other than 200 leaves the expiry unchanged, so the next call tries again.
      if (response.getStatusLine().getStatusCode() != 200) {
        LOG.info("Got a non-OK status from the Kerberos SSO Login Endpoint {}. Headers: {}, Response: {}.",
            kerberosSSOLoginEndpoint, response.getAllHeaders(), IOUtils.toString(response.getEntity().getContent()));
      } else {
        if (ttl == null) {
          // With no ttl, cookies from this fetch are never refetched for the life of this
          // instance.
          loginSessionCookieExpires = Long.MAX_VALUE;
        } else {
          loginSessionCookieExpires = currentTime + ttl;
        }
        if (diagnosticMode) {
          StringBuilder cookiesStr = new StringBuilder();
          for (Cookie cookie : basicCookieStore.getCookies()) {
            // abbreviate keeps values to at most 7 characters (for example, "abcdefghij" becomes
            // "abcd..."), so full cookie values stay out of logs.
            cookiesStr.append(cookie.getName()).append("=").append(StringUtils.abbreviate(cookie.getValue(), 7)).append(";").append(cookie.getDomain()).append(";").append(cookie.getExpiryDate());
          }
          LOG.info("Got an OK status from the Kerberos SSO Login Endpoint {}. loginSessionCookieExpires={}ms, loginSessionCookies={} .",
              kerberosSSOLoginEndpoint, loginSessionCookieExpires, cookiesStr);
        } else {
          LOG.info("Got an OK status from the Kerberos SSO Login Endpoint {}.",
              kerberosSSOLoginEndpoint);
        }
      }
    }
  }

  @Override
  public String toString() {
    // The password and the keytab field are left out of this string.
    return "SpnegoAuth{" +
        "spn='" + spn + '\'' +
        ", spnNameType=" + spnNameType +
        ", loginContext=" + loginContext +
        ", loginOptions=" + loginOptions +
        ", tmpKeytabFile=" + tmpKeytabFile +
        ", loginSessionCookieExpires=" + loginSessionCookieExpires +
        ", principalName='" + principalName + '\'' +
        ", loginContextName='" + loginContextName + '\'' +
        ", namePasswordCallbackHandler=" + namePasswordCallbackHandler +
        '}';
  }

  public String getSpn() {
    return spn;
  }

  public Oid getSpnNameType() {
    return spnNameType;
  }

  /**
   * Null until initLoginContext runs.
   */
  public LoginContext getLoginContext() {
    return loginContext;
  }

  /**
   * Null when neither a keytab nor a principal was supplied.
   */
  public Map<String, String> getLoginOptions() {
    return loginOptions;
  }

  public String getPrincipalName() {
    return principalName;
  }

  public String getPassword() {
    return password;
  }

  public String getLoginContextName() {
    return loginContextName;
  }

}
