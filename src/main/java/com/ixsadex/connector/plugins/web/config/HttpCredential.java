/*
 * Wraps a loosely typed map of authentication settings and exposes typed getters keyed by the
 * string constants declared here. The static factory getCredential attaches the map without
 * copying it, so the getters and hashCode read its current contents. Each getter casts on read, so
 * a wrongly typed value fails at the call, not when the credential is built. Form parameters may
 * be stored as one map or as a list of maps, and getMultiFormParams turns both into a list.
 */
package com.ixsadex.connector.plugins.web.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HttpCredential {
  /**
   * These are the values expected under the TYPE key, as returned by getType. The SAML constant's
   * stored value is smartForm.
   */
  public static final String BASIC_TYPE = "basic";
  public static final String DIGEST_TYPE = "digest";
  public static final String NTLM_TYPE = "ntlm";
  public static final String SAML_TYPE = "smartForm";
  public static final String FORM_TYPE = "form";

  /**
   * These are the map keys read by the getters below.
   */
  public static final String TYPE = "type";
  public static final String HOST = "host";
  public static final String PORT = "port";
  public static final String USER_NAME = "userName";
  public static final String PASSWORD = "password";
  public static final String REALM = "realm";
  public static final String DOMAIN = "domain";
  public static final String WORK_STATION = "workstation";
  public static final String ACTION = "action";
  public static final String TTL = "ttl";
  public static final String FORM_PARAMS = "params";
  public static final String LOGIN_URL = "loginUrl";

  /**
   * Only getCredential sets this field. An instance made with the implicit constructor keeps it
   * null, and every getter and hashCode on it throws NullPointerException.
   */
  private Map<String, Object> credential;

  public String getType() {
    return (String) credential.get(TYPE);
  }

  public String getHost() {
    return (String) credential.get(HOST);
  }

  /**
   * The cast to Number accepts Integer, Long or Double, so a stored 8080.0 yields 8080. An absent
   * port throws NullPointerException.
   */
  public int getPort() {
    return ((Number) credential.get(PORT)).intValue();
  }

  public String getRealm() {
    return (String) credential.get(REALM);
  }

  public String getUserName() {
    return (String) credential.get(USER_NAME);
  }

  public String getPassword() {
    return (String) credential.get(PASSWORD);
  }

  public String getDomain() {
    return (String) credential.get(DOMAIN);
  }

  public String getWorkstation() {
    return (String) credential.get(WORK_STATION);
  }

  public String getAction() {
    return (String) credential.get(ACTION);
  }

  /**
   * The value must be stored as a Double. A stored Integer 60000 throws ClassCastException, and an
   * absent key throws NullPointerException on unboxing.
   */
  public double getTTL() {
    return (Double) credential.get(TTL);
  }

  public String getLoginLink() {
    return (String) credential.get(LOGIN_URL);
  }

  /**
   * Returns the first map, or null when there is none. For example, [{a=1}, {b=2}] gives {a=1}.
   */
  public Map<String, String> getFormParams() {
    List<Map<String, String>> list = getMultiFormParams();
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * There are three cases: a missing key gives an empty immutable list, a List is returned
   * unchecked as is, and anything else is cast to Map and wrapped in a one-element fixed-size
   * list. A key present with a null value gives a list holding one null.
   */
  @SuppressWarnings("unchecked")
  public List<Map<String, String>> getMultiFormParams() {
    if (!credential.containsKey(FORM_PARAMS)) {
      return Collections.emptyList();
    }
    if (credential.get(FORM_PARAMS) instanceof List) {
      return (List)credential.get(FORM_PARAMS);
    }
    return Arrays.asList((Map)credential.get(FORM_PARAMS));
  }

  @Override
  public int hashCode() {
    // Joins every value's toString in the map's iteration order and hashes the joined string. For
    // example, values basic and h1 hash as basich1. Any null value throws NullPointerException,
    // and keys are ignored.
    final StringBuilder hashStr = new StringBuilder();
    for (Object param : credential.values()) {
      hashStr.append(param.toString());
    }
    return hashStr.toString().hashCode();
  }

  /**
   * The map is stored as given, so later changes by the caller show through the getters and
   * hashCode.
   */
  public static HttpCredential getCredential(Map<String, Object> map) {
    HttpCredential httpCredential = new HttpCredential();
    httpCredential.credential = map;
    return httpCredential;
  }
}
