/*
 * Groups the crawl's authentication and access settings into one schema model: cookie handling,
 * lists of credential entries for each scheme, robots and nofollow rules, proxy and TLS options,
 * and an access-token request. Each list holds zero or more entries of its scheme's config type,
 * so one crawl can carry credentials for several sites. Properties ordered 7 to 14 have no crawl
 * effect; they exist so that configurations which still set them pass validation. No property here
 * declares a default value, and every accessor returns a boxed or object type, so a reader must
 * handle an unset value.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import crawler.common.tokenauth.AccessTokenConfig;

import java.util.List;

public interface CrawlAuthenticationConfig extends Model {

  /**
   * This is a boxed Boolean with no default, so it can be absent as well as true or false. Its
   * description ties its effect only to crawls that configure no authentication.
   */
  @Property(title = "Maintain Cookies for No-Auth Crawls",
      description = "If you are not using authentication, then by default cookies are not stored in between "
          + "web requests (stateless). If checked, cookies will be maintained between requests during the web crawl "
          + "even when you are not using authentication. If you are using authentication, this checkbox has no effect"
          + " on the crawl and can be ignored.",
      hints = {"v1LegacyId:f.maintainCookies", "advanced"}, order = 1)
  @BooleanSchema
  Boolean maintainCookies();

  /**
   * Each entry is a BasicAuthConfig with its own host and port, so credentials for several sites
   * can sit side by side; an empty list supplies no Basic credentials.
   */
  @Property(title = "Basic Authentication",
      description = "Settings for Basic authentication",
      hints = {"v1LegacyId:f.basicAuth"}, order = 2)
  @ArraySchema
  List<BasicAuthConfig> basicAuth();

  /**
   * Entries use DigestAuthConfig, which declares the same host, port, realm, username and password
   * properties as BasicAuthConfig. The list an entry sits in is what marks it as Digest rather
   * than Basic.
   */
  @Property(title = "Digest Authentication",
      description = "Settings for Digest authentication",
      hints = {"v1LegacyId:f.digestAuth"}, order = 3)
  @ArraySchema
  List<DigestAuthConfig> digestAuth();

  @Property(title = "NTLM Authentication",
      description = "Settings for NTLM authentication",
      hints = {"v1LegacyId:f.ntlmAuth"}, order = 4)
  @ArraySchema
  List<NtlmAuthConfig> ntlmAuth();

  @Property(title = "Form Authentication",
      description = "Settings for Form based authentication",
      hints = {"v1LegacyId:f.formAuth"}, order = 5)
  @ArraySchema
  List<FormAuthConfig> formAuth();

  @Property(title = "SAML/Smart Form Authentication",
      description = "Settings for SAML/Smart Form based authentication allows you to visit one or more web pages "
          + "that contain form inputs such as username, password, security questions, etc., submitting each one in "
          + "turn in order to become authenticated.",
      hints = {"v1LegacyId:f.samlAuth"}, order = 6)
  @ArraySchema
  List<SamlAuthConfig> samlAuth();

  /**
   * Orders 7 through 14 form a block of retired properties. Each is still declared with its
   * v1LegacyId hint, so a stored configuration that names it is accepted, but per the descriptions
   * its value is no longer used.
   */
  @Property(title = "credentialsFile",
      description = "This property is no longer in use, and is only in place due to backwards compatible "
          + "configuration validation purposes.",
      hints = {"v1LegacyId:f.credentialsFile"}, order = 7)
  @StringSchema
  String credentialsFile();

  @Property(title = "kerberosEnabled",
      description = "This property is no longer in use, and is only in place due to backwards compatible "
          + "configuration validation purposes.",
      hints = {"v1LegacyId:f.kerberosEnabled"}, order = 8)
  @BooleanSchema
  Boolean kerberosEnabled();

  @Property(title = "kerberosLoginContextName",
      description = "This property is no longer in use, and is only in place due to backwards compatible "
          + "configuration validation purposes.",
      hints = {"v1LegacyId:f.kerberosLoginContextName"}, order = 9)
  @StringSchema
  String kerberosLoginContextName();

  @Property(title = "kerberosSpn",
      description = "This property is no longer in use, and is only in place due to backwards compatible "
          + "configuration validation purposes.",
      hints = {"v1LegacyId:f.kerberosSpn"}, order = 10)
  @StringSchema
  String kerberosSpn();

  @Property(title = "kerberosPrincipal",
      description = "This property is no longer in use, and is only in place due to backwards compatible "
          + "configuration validation purposes.",
      hints = {"v1LegacyId:f.kerberosPrincipal"}, order = 11)
  @StringSchema
  String kerberosPrincipal();

  @Property(title = "kerberosKeytabFile",
      description = "This property is no longer in use, and is only in place due to backwards compatible "
          + "configuration validation purposes.",
      hints = {"v1LegacyId:f.kerberosKeytabFile"}, order = 12)
  @StringSchema
  String kerberosKeytabFile();

  @Property(title = "kerberosKeytabBase64",
      description = "This property is no longer in use, and is only in place due to backwards compatible "
          + "configuration validation purposes.",
      hints = {"v1LegacyId:f.kerberosKeytabBase64"}, order = 13)
  @StringSchema
  String kerberosKeytabBase64();

  /**
   * This retired password keeps the same secret hint as the active password properties in
   * BasicAuthConfig and DigestAuthConfig.
   */
  @Property(title = "kerberosPassword",
      description = "This property is no longer in use, and is only in place due to backwards compatible "
          + "configuration validation purposes.",
      hints = {"v1LegacyId:f.kerberosPassword", "secret"}, order = 14)
  @StringSchema
  String kerberosPassword();

  /**
   * The three robots properties are independent switches. robots.txt rules, meta tags and response
   * headers on a page, and rel=nofollow on links can each be obeyed or ignored on its own.
   */
  @Property(title = "Obey robots.txt",
      description = "If true, Allow, Disallow and other rules found in a robots.txt file will be obeyed.",
      hints = {"v1LegacyId:f.obeyRobots"}, order = 15)
  @BooleanSchema
  Boolean obeyRobots();

  @Property(title = "Obey robots meta tags and headers",
      description = "If true, rules like 'noindex', 'nofollow' and others found in a robots meta tag on a page or "
          + "in the headers of the HTTP response are obeyed.",
      hints = {"v1LegacyId:f.obeyRobotsMeta"}, order = 16)
  @BooleanSchema
  Boolean obeyRobotsMeta();

  @Property(title = "Obey link nofollow attributes",
      description = "If true, rel='nofollow' on links are obeyed",
      hints = {"v1LegacyId:f.obeyLinkNofollow"}, order = 17)
  @BooleanSchema
  Boolean obeyLinkNofollow();

  /**
   * This is a single host:port string. The StringSchema here declares no pattern, so the schema
   * does not check that format.
   */
  @Property(title = "HTTP proxy address",
      description = "Address of the HTTP proxy, if required. This should be entered in the format host:port.",
      hints = {"v1LegacyId:f.proxy"}, order = 18)
  @StringSchema
  String proxy();

  @Property(title = "Allow all HTTPS certificates",
      description = "If false, security checks will be performed on all SSL/TLS certificate signers and origins."
          + " This means self-signed certificates would not be supported.",
      hints = {"v1LegacyId:f.allowAllCertificates"}, order = 19)
  @BooleanSchema
  Boolean allowAllCertificates();

  /**
   * Per its description, this only takes effect together with allowAllCertificates, so anyone
   * changing either property must keep that pairing in mind.
   */
  @Property(title = "Use IP address for SSL connections",
      description = "Use IP address instead of host name for SSL connections. This is used to work around "
          + "mis-configured HTTP server throwing 'unrecognized name' error whenSNI is enabled. (This only works if "
          + "'Allow all certificates' setting is also enabled)",
      hints = {"v1LegacyId:f.useIpAddressForSslConnections"}, order = 20)
  @BooleanSchema
  Boolean useIpAddressForSslConnections();

  /**
   * Unlike the other properties, this one has no schema annotation. Its type, AccessTokenConfig,
   * comes from the crawler's tokenauth package and describes the request used to obtain the token.
   */
  @Property(title = "Access Token",
      description = "Access Token will be automatically requested using this request. Secret params that are set up below will be added automatically.",
      hints = {"v1LegacyId:f.accessTokenConfig"}, order = 21)
  AccessTokenConfig accessTokenConfig();

}
