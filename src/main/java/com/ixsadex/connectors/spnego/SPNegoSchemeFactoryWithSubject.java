/*
 * Builds SPNego auth schemes for HttpClient, handing every scheme it creates the same SpnegoAuth
 * instance; the HttpContext argument is not used.
 */
package com.ixsadex.connectors.spnego;

import org.apache.http.auth.AuthScheme;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.protocol.HttpContext;

public class SPNegoSchemeFactoryWithSubject extends SPNegoSchemeFactory {

  private final SpnegoAuth spnegoAuth;

  public SPNegoSchemeFactoryWithSubject(SpnegoAuth spnegoAuth) {
    this.spnegoAuth = spnegoAuth;
  }

  public AuthScheme create( HttpContext context) {
       return new SPNegoSchemeWithSubject(this.spnegoAuth);
  }
}
