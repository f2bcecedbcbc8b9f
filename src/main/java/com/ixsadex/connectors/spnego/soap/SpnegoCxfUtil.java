/*
 * Sets up a CXF HTTP conduit for Negotiate authentication: the authorization policy names the
 * scheme, and a SpnegoAuthSupplier carries the optional service principal and login configuration
 * taken from SpnegoAuth.
 */
package com.ixsadex.connectors.spnego.soap;

import com.ixsadex.connectors.spnego.SpnegoAuth;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.auth.SpnegoAuthSupplier;
import org.ietf.jgss.GSSName;

public class SpnegoCxfUtil {

  public static void configureHttpConduit(HTTPConduit httpConduit, SpnegoAuth spnegoAuth) {
    AuthorizationPolicy authorization = new AuthorizationPolicy();
    authorization.setAuthorizationType("Negotiate");
    httpConduit.setAuthorization(authorization);

    SpnegoAuthSupplier authSupplier = new SpnegoAuthSupplier();
    String spn = spnegoAuth.getSpn();
    if (StringUtils.isNotBlank(spn)) {
      authSupplier.setServicePrincipalName(spn);
      // A non-blank SPN is read as a host-based service name, the GSS form service@host.
      authSupplier.setServiceNameType(GSSName.NT_HOSTBASED_SERVICE);
    }

    if (spnegoAuth.hasCustomLoginConfig()) {
      authSupplier.setLoginConfig(spnegoAuth.createLoginConfiguration());
    }

    httpConduit.setAuthSupplier(authSupplier);
  }
}
