/*
 * Turns UI authentication field maps into HttpCredential objects. Each public mapper copies the
 * immutable input into a mutable HashMap through one of two helpers, sets a "type" key and hands
 * the map to HttpCredential.getCredential. Basic, digest and NTLM share port defaulting. Form and
 * SAML share folding the password into the params map and converting ttl to a double.
 */
package com.ixsadex.connectors.anda.type;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.ixsadex.connectors.http.HttpCredential;

import java.util.Map;

/**
 * <p> Utility class containing methods to map
 * {@code Map} instances of field values for UI authentication configurations
 * to {@link com.ixsadex.connectors.http.HttpCredential} objects.
 * </p>
 */
public class HttpCredentialMapper {

  public static HttpCredential mapBasic(ImmutableMap<String, Object> config) {
    Map<String, Object> data = mapForBasicOrDigestOrNtlm(config);
    data.put("type", "basic");
    return HttpCredential.getCredential(data);
  }

  public static HttpCredential mapDigest(ImmutableMap<String, Object> config) {
    Map<String, Object> data = mapForBasicOrDigestOrNtlm(config);
    data.put("type", "digest");
    return HttpCredential.getCredential(data);
  }

  public static HttpCredential mapNtlm(ImmutableMap<String, Object> config) {
    Map<String, Object> data = mapForBasicOrDigestOrNtlm(config);
    data.put("type", "ntlm");
    return HttpCredential.getCredential(data);
  }

  public static HttpCredential mapForm(ImmutableMap<String, Object> config) {
    Map<String, Object> data = mapFormOrSaml(config);
    data.put("type", "form");
    // Removing and re-putting leaves any action value under the same key, but adds an explicit
    // null entry when action was absent.
    data.put("action", data.remove("action"));
    return HttpCredential.getCredential(data);
  }

  public static HttpCredential mapSaml(ImmutableMap<String, Object> config) {
    Map<String, Object> data = mapFormOrSaml(config);
    data.put("type", "smartForm");
    // SAML maps are sent as type smartForm, with the form's action renamed to loginUrl.
    data.put("loginUrl", data.remove("action"));
    return HttpCredential.getCredential(data);
  }

  private static Map<String, Object> mapForBasicOrDigestOrNtlm(ImmutableMap<String, Object> config) {
    // The copy is needed because ImmutableMap rejects put; the caller's map is never changed.
    Map<String, Object> data = Maps.newHashMap(config);
    if (!data.containsKey("port")) {
      // The default applies only when the key is absent; an explicit null port stays null.
      data.put("port", 80);
    }
    return data;
  }

  private static Map<String, Object> mapFormOrSaml(ImmutableMap<String, Object> config) {
    Map<String, Object> data = Maps.newHashMap(config);
    // Password and its parameter name are removed so they do not remain as top-level keys; a
    // non-String value throws ClassCastException.
    String pass = (String) data.remove("password");
    String passProp = (String) data.remove("passwordParamName");
    Map<String, String> params = (Map<String, String>) data.get("params");
    // Params are copied so the caller's nested map, which may itself be immutable, is not mutated.
    params = (params==null) ? Maps.<String, String>newHashMap() : Maps.newHashMap(params);
    // Both values are needed: passwordParamName "pwd" with password "x" gives params {pwd=x}; if
    // either is missing, neither is added.
    if(pass != null && passProp != null) {
      params.put(passProp, pass);
    }
    data.put("params", params);
    if (data.containsKey("ttl")) {
      // ttl must be an Integer, for example 30 becomes 30.0; any other Number type throws
      // ClassCastException.
      data.put("ttl", ((Integer) data.remove("ttl")).doubleValue());
    }
    return data;
  }
}
