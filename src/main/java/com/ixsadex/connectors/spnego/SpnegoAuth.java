/*
 * Defines a Kerberos/SPNEGO login helper. It builds a JAAS login configuration and context, logs
 * in to obtain a Subject, exposes the service principal name and credentials, and can fetch SSO
 * cookies from a login endpoint.
 */
package com.ixsadex.connectors.spnego;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.ietf.jgss.Oid;

public interface SpnegoAuth {

  void initLoginContext() throws Exception;

  Configuration createLoginConfiguration();

  void close();

  Subject login() throws LoginException;

  boolean hasCustomLoginConfig();

  /**
   * In SpnegoAuthImpl, a blank endpoint makes this a no-op, and a refetch happens only after an
   * earlier fetch's ttl has passed.
   */
  void fetchSSOLoginCookiesIfNeeded(CloseableHttpClient client, BasicCookieStore basicCookieStore, String kerberosSSOLoginEndpoint, Long ttl, boolean diagnosticMode) throws IOException;

  String getSpn();

  Oid getSpnNameType();

  LoginContext getLoginContext();

  Map<String, String> getLoginOptions();

  String getPrincipalName();

  String getPassword();

  String getLoginContextName();
}
