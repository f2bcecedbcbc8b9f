/*
 * Describes one form-login entry as schema properties. The class holds fields only, and the
 * annotations turn them into the row's settings.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.mongodb.config.BaseAuthConfig;

import java.util.Map;

/**
 * One form-login row: the endpoint the form is sent to, its parameters, the password (sent as the
 * parameter that passwordParamName names) and how long the session lasts.
 */
public class FormAuthConfig {

  @SchemaProperty(name = "action", title = "URL", description = "The URL of the authentication endpoint")
  @StringProperty
  private String action;

  /**
   * Carries no StringProperty because the ttl is a number of milliseconds.
   */
  @SchemaProperty(name = "ttl", title = "TTL (ms)",
      description = "The \"time to live\" in milliseconds for the session that will be created after authentication.")
  private Integer ttl;

  @SchemaProperty(name = "passwordParamName", title = "Password Parameter",
      description = "Name of the parameter containing the password")
  @StringProperty
  private String passwordParamName;

  /**
   * Flagged both as encrypted and with the "secret" hint. The name of the parameter it is sent
   * under comes from passwordParamName.
   */
  @SchemaProperty(name = "password", title = "Password", description = "The password to use for the authentication request",
      hints = "secret")
  @StringProperty(encrypted = true)
  private String password;

  @SchemaProperty(name = "params", title = "Parameters", description = "Parameters sent to the authentication endpoint")
  private Map<String, String> params;

  /**
   * The row's id takes its definition by reference from BaseAuthConfig.
   */
  @SchemaPropertyRef(clazz = BaseAuthConfig.class)
  private String id;
}
