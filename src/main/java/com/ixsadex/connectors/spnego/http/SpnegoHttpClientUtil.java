/*
 * Prepares an Apache HttpClient builder for SPNEGO (Negotiate) authentication by installing a
 * credentials provider and an auth scheme registry. Which Negotiate factory goes into the registry
 * depends on whether the SpnegoAuth carries a custom login configuration: if it does, a factory
 * built from that SpnegoAuth is used, otherwise HttpClient's stock SPNegoSchemeFactory.
 */
package com.ixsadex.connectors.spnego.http;

import com.ixsadex.connectors.spnego.SPNegoSchemeFactoryWithSubject;
import com.ixsadex.connectors.spnego.SpnegoAuth;

import java.security.Principal;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

public class SpnegoHttpClientUtil {

  public static void configureHttpClientBuilder(HttpClientBuilder builder, final SpnegoAuth spnegoAuth) {
    // empty placeholder credentials registered for any scope
    Credentials jaasCredentials = new Credentials() {
      public String getPassword() { return null; }
      public Principal getUserPrincipal() { return null; }
    };
    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    // A null host, port -1 and null realm match any scope, so these credentials are found for
    // every server; they only need to be present and carry neither user nor password.
    credentialsProvider.setCredentials(new AuthScope(null, -1, null), jaasCredentials);
    builder.setDefaultCredentialsProvider(credentialsProvider);

    Registry<AuthSchemeProvider> authSchemeRegistry;

    if (spnegoAuth.hasCustomLoginConfig()) {
      authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
          .register("Negotiate", new SPNegoSchemeFactoryWithSubject(spnegoAuth))
          .build();
    } else {
      authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
          .register("Negotiate", new SPNegoSchemeFactory())
          .build();
    }

    // This replaces the builder's default registry, so Negotiate is the only registered scheme and
    // others such as Basic are not offered.
    builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
  }
}
