/*
 * Declares the settings for logging in through a form: the endpoint URL, a session lifetime in
 * milliseconds, the password and the parameter name it is sent under, and a list of extra
 * key/value parameters. Titles and descriptions are held in interface constants, which are
 * implicitly static and final and so can be used as annotation values.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

import java.util.List;

public interface FormAuthConfig extends Model {
  String URL_TITLE = "URL";
  String URL_DESC = "The URL of the authentication endpoint";

  String PARAMS_TITLE = "Parameters";
  String PARAMS_DESC = "Parameters sent to the authentication endpoint";

  String PASSWORD_PARAM_NAME_TITLE = "Password Parameter";
  String PASSWORD_PARAM_NAME_DESC = "Name of the parameter containing the password";

  String PASSWORD_TITLE = "Password";
  String PASSWORD_DESC = "The password to use for the authentication request. This will be copied into the \"Parameters\" using the \"Password Parameter\" name as the key";

  String TTL_TITLE = "TTL (ms)";
  String TTL_DESC = "The \"time to live\" in milliseconds for the session that will be created after authentication.";

  @Property(title = URL_TITLE, description = URL_DESC, order = 1, hints = {"v1LegacyId:action"})
  @StringSchema
  String action();

  /**
   * Declared as an Integer with a number schema and no default.
   */
  @Property(title = TTL_TITLE, description = TTL_DESC, order = 2, hints = {"v1LegacyId:ttl"})
  @NumberSchema
  Integer ttl();

  @Property(title = PASSWORD_PARAM_NAME_TITLE, description = PASSWORD_PARAM_NAME_DESC, order = 3, hints = {"v1LegacyId:passwordParamName"})
  @StringSchema
  String passwordParamName();

  /**
   * Only this property carries the secret hint next to its key-name hint. Per its description, its
   * value is copied into the parameters under the name given by passwordParamName.
   */
  @Property(title = PASSWORD_TITLE, description = PASSWORD_DESC, order = 4, hints = {"v1LegacyId:password", "secret"})
  @StringSchema
  String password();

  @Property(title = PARAMS_TITLE, description = PARAMS_DESC, order = 5, hints = {"v1LegacyId:params"})
  @ArraySchema
  List<Params> paramsList();

  /**
   * Each entry is one key/value pair, and paramsList holds them in order. The order values 11 and
   * 12 number the properties of this nested model only.
   */
  interface Params extends Model {
    @Property(title = "Parameters Key", order = 11, hints = {"v1LegacyId:paramsKey"})
    @StringSchema
    String key();

    @Property(title = "Parameters value", order = 12, hints = {"v1LegacyId:paramsValue"})
    @StringSchema
    String value();
  }
}
