/*
 * Builds an async-http-client Realm for SPNEGO from the settings held in a SpnegoAuth, with
 * preemptive authentication, the JAAS login options and context name, and an optional service
 * principal.
 */
package com.ixsadex.connectors.spnego.http;

import com.ixsadex.connectors.spnego.SpnegoAuth;

import org.apache.commons.lang3.StringUtils;
import org.asynchttpclient.Realm;

public class SpnegoAsyncHttpClientUtil {

  public static Realm createAsyncHttpClientRealm(SpnegoAuth spnegoAuth) {
    Realm.Builder realmBuilder = new Realm.Builder(spnegoAuth.getPrincipalName(), spnegoAuth.getPassword());
    realmBuilder.setUsePreemptiveAuth(true)
        .setScheme(Realm.AuthScheme.SPNEGO)
        .setCustomLoginConfig(spnegoAuth.getLoginOptions())
        .setLoginContextName(spnegoAuth.getLoginContextName());

    // SPN is optional; a part after an @ is used as the realm name
    String spn = spnegoAuth.getSpn();
    if (StringUtils.isNotBlank(spn)) {
      if (spn.contains("@")) {
        // indexOf finds the first @, so "HTTP/host@REALM" sets principal "HTTP/host" and realm
        // "REALM"; a blank SPN sets neither.
        int atSignIdx = spn.indexOf("@");
        realmBuilder.setRealmName(spn.substring(atSignIdx + 1));
        realmBuilder.setServicePrincipalName(spn.substring(0, atSignIdx));
      } else {
        realmBuilder.setServicePrincipalName(spn);
      }
    }

    return realmBuilder.build();
  }

}
