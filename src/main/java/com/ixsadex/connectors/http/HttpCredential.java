/*
 * Wraps a raw string-keyed map of credential settings and reads typed values out of it by casting
 * on each call, with no validation up front. String getters return null for absent keys, while
 * getPort and getTTL throw when their entry is missing. Form parameters may be stored either as
 * one map or as a list of maps, and getMultiFormParams turns both shapes into a list. The hash
 * code is built from the string forms of all map values.
 */
package com.ixsadex.connectors.http;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HttpCredential
{
  public static final String BASIC_TYPE = "basic";
  public static final String DIGEST_TYPE = "digest";
  public static final String NTLM_TYPE = "ntlm";
  public static final String SAML_TYPE = "smartForm";
  public static final String FORM_TYPE = "form";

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
   * Holds the caller's map itself, so later changes to that map show through every getter.
   */
  private Map<String, Object> credential;

  /**
   * Performs no checks, so a bad or missing entry only fails when its getter is called.
   */
  public static HttpCredential getCredential(Map<String, Object> credential)
  {
    HttpCredential httpCredential = new HttpCredential();
    httpCredential.credential = credential;
    return httpCredential;
  }


  public String getType()
  {
    return (String) credential.get(TYPE);
  }

  public String getHost()
  {
    return (String) credential.get(HOST);
  }

  public int getPort()
  {
    // Accepts any Number: a Long 8080 or a Double 8080.0 both give 8080, and an absent entry
    // throws NullPointerException on unboxing.
    return ((Number) credential.get(PORT)).intValue();
  }

  public String getRealm()
  {
    return (String) credential.get(REALM);
  }

  public String getUserName()
  {
    return (String) credential.get(USER_NAME);
  }

  public String getPassword()
  {
    return (String) credential.get(PASSWORD);
  }

  public String getDomain()
  {
    return (String) credential.get(DOMAIN);
  }

  public String getWorkstation()
  {
    return (String) credential.get(WORK_STATION);
  }

  public String getAction()
  {
    return (String) credential.get(ACTION);
  }

  public double getTTL()
  {
    // The stored value must be a Double for this cast; an absent entry throws
    // NullPointerException, which getLowestTTL catches.
    return (double) credential.get(TTL);
  }

  public String getLoginLink()
  {
    return (String) credential.get(LOGIN_URL);
  }

  public Map<String, String> getFormParams() {
    List<Map<String, String>> multiFormParams = getMultiFormParams();
    // Returns the first parameter set, or null when the credential has none.
    return multiFormParams.isEmpty() ? null : multiFormParams.get(0);
  }

  @SuppressWarnings("unchecked")
  public List<Map<String, String>> getMultiFormParams() {
    if (!credential.containsKey(FORM_PARAMS)) {
      return Collections.emptyList();
    }
    if (credential.get(FORM_PARAMS) instanceof List) {
      return (List) credential.get(FORM_PARAMS);
    } else {
      // A single map is wrapped in a one-element fixed-size list, so both storage shapes are read
      // the same way.
      return (Arrays.asList((Map<String, String>) credential.get(FORM_PARAMS)));
    }
  }

  @Override
  public int hashCode() {
    StringBuilder hashStr = new StringBuilder();
    // The result depends on the map's iteration order, and a null value throws here.
    for (Object param : credential.values()) {
      hashStr.append(param.toString());
    }
    return hashStr.toString().hashCode();
  }
}
