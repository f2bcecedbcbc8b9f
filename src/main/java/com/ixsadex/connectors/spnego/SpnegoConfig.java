/*
 * Holds the property keys for the Spnego/Kerberos settings. Each setting has a _PROP key, a _TITLE
 * label and a _DESC help text, and the seven settings cover enabling the scheme, the JAAS login
 * context name, the SPN, the principal, the keytab path, the base64 keytab and the password.
 */
package com.ixsadex.connectors.spnego;

public class SpnegoConfig {
  // ============================
  // Spnego / Kerberos Properties
  // ===========================
  public static final String KERBEROS_ENABLED_PROP = "kerberosEnabled";
  /**
   * The enable flag carries no credential; the groups below match the values SpnegoAuthImpl's
   * constructor takes.
   */
  public static final String KERBEROS_ENABLED_TITLE = "Enable Spnego/Kerberos Authentication";
  public static final String KERBEROS_ENABLED_DESC = "This tells the web connector to enable Spnego/Kerberos authentication scheme.";

  public static final String KERBEROS_LOGIN_CONTEXT_NAME_PROP = "kerberosLoginContextName";
  /**
   * In SpnegoAuthImpl this name is looked up only when neither a keytab nor a principal is set;
   * otherwise its generated configuration answers for any name.
   */
  public static final String KERBEROS_LOGIN_CONTEXT_NAME_TITLE = "Kerberos Login Context Name";
  public static final String KERBEROS_LOGIN_CONTEXT_NAME_DESC = "If you are using a login configuration file with the JVM property \"java.security.auth.login.config\" then this value will tell what login context name to choose from this file when authenticating with Kerberos.";

  public static final String KERBEROS_SPN_PROP = "kerberosSpn";
  /**
   * SpnegoAuthImpl only stores this value and returns it from getSpn.
   */
  public static final String KERBEROS_SPN_TITLE = "Kerberos Service Principal Name";
  public static final String KERBEROS_SPN_DESC = "If you specify this value, this service principal name (SPN) will be used. If not specified, the resource you are accessing will be used to create this value from the client. An example of an SPN would be: \"http@your.realm.com\"";

  public static final String KERBEROS_PRINCIPAL_PROP = "kerberosPrincipal";
  /**
   * With a keytab, the principal becomes the Krb5LoginModule principal option; with a password and
   * no keytab, it names the user for the callback handler.
   */
  public static final String KERBEROS_PRINCIPAL_TITLE = "Kerberos Principal Name";
  public static final String KERBEROS_PRINCIPAL_DESC = "When this value is specified along with a keytab, this value is the \"Kerberos Principal\" of the login user that has authorization to crawl your web site(s). If you do not specify this when kerberos/spnego is enabled, the default principal name will be used.";

  public static final String KERBEROS_KEYTAB_FILE_PROP = "kerberosKeytabFile";
  /**
   * Used only when no base64 keytab is given; SpnegoAuthImpl resolves it to a canonical path for
   * the login options.
   */
  public static final String KERBEROS_KEYTAB_FILE_TITLE = "Kerberos Keytab File Path";
  public static final String KERBEROS_KEYTAB_FILE_DESC = "This value is set as the file path on the server to a keytab file of the principal that is used to authenticate. Optionally you can supply the keytab as a base64 encoded string in the \"Kerberos Keytab in Base64\" property, or the \"Kerberos Password\".";

  public static final String KERBEROS_KEYTAB_BASE64_PROP = "kerberosKeytabBase64";
  /**
   * SpnegoAuthImpl decodes this into a temp file that close deletes, and it takes precedence over
   * the file path.
   */
  public static final String KERBEROS_KEYTAB_BASE64_TITLE = "Kerberos Keytab in Base64";
  public static final String KERBEROS_KEYTAB_BASE64_DESC = "This value is set as the base64 string of the to a keytab file of your principal that is used to authenticate. Optionally you can supply the keytab file path in the \"Kerberos Keytab File Path\" property, or the \"Kerberos Password\".";

  public static final String KERBEROS_PASSWORD_PROP = "kerberosPassword";
  /**
   * A password is used only when no keytab of either form is given and a principal is also set.
   */
  public static final String KERBEROS_PASSWORD_TITLE = "Kerberos Password";
  public static final String KERBEROS_PASSWORD_DESC = "The password of the principal to use when authenticating with kerberos. You can also specify a keytab in the \"Kerberos Keytab File Path\" or \"Kerberos Keytab in Base64\" properties.";

}
