/*
 * Builds reusable schema property definitions for file-system connector settings. Each static
 * getter returns a SchemaProperty from newSchemaProperty, passing a name, title, description and
 * hint array. A getter that takes a default gives it either as a literal string or, for crawl
 * depth and the initial mapping, through a supplier class with a longer overload. FSBaseProps
 * refers to this class for its field mapping property.
 */
package com.ixsadex.connectors.fs.config;

import static com.ixsadex.apollo.pipeline.schema.Annotations.newSchemaProperty;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRefFactory;
import com.ixsadex.connectors.fs.config.supplier.CrawlDepthDefaultValueSupplier;
import com.ixsadex.connectors.fs.config.supplier.FieldMappingsFSDefaultSupplier;

public class FSCommonProps extends SchemaPropertyRefFactory
{
  public static final String USERNAME_TITLE = "Username";
  public static final String USERNAME_DESCRIPTION = "Username with permissions to access the repository, if necessary.";

  public static final String PASSWORD_TITLE = "Password";
  public static final String PASSWORD_DESCRIPTION = "Password for the user.";

  public static final String SECURITY_TRIMMING_TITLE = "Enable security trimming";
  public static final String SECURITY_TRIMMING_DESCRIPTION = "Set to true to fetch and index access control information from files.";

  public static final String SPLITTER_TITLE = "Split CSV/TSV and archives";
  public static final String SPLITTER_DESCRIPTION = "Set to true to split CSV/TSV files into a document per row, or to split archives such as .zip, tar.gz, etc., into individual files.";

  public static final String INCLUDE_EXTENSIONS_TITLE = "Included file extensions";
  public static final String INCLUDE_EXTENSIONS_DESCRIPTION = "List the file extensions to be fetched. Note: Files with possible matching MIME types but non-matching file extensions will be skipped. Extensions should be listed without periods, using whitespace to separate items (e.g., 'pdf zip').";

  public static final String WITH_KERBEROS = "with_kerberos";
  public static final String WITH_KERBEROS_TITLE = "Use Kerberos Authentication";
  public static final String WITH_KERBEROS_DESCRIPTION = "Select to use Kerberos for authentication instead of username and password. Kerberos authentication requires information for the advanced properties 'Kerberos principal' and 'Kerberos keytab'. If 'false', Username and Password must be entered.";
  public static final String KERBEROS_USER = "kerberos_user";
  public static final String KERBEROS_USER_TITLE = "Kerberos principal";
  public static final String KERBEROS_USER_DESCRIPTION = "Kerberos principal name, i.e., 'username@YOUR-REALM.COM'.";
  public static final String KERBEROS_KEYTAB = "kerberos_keytab";
  public static final String KERBEROS_KEYTAB_TITLE = "Kerberos keytab";
  public static final String KERBEROS_KEYTAB_DESCRIPTION = "Full path to the Kerberos keytab file.";

  /**
   * Username and password both default to empty and are optional at the schema level.
   */
  public static SchemaProperty getUsername()
  {
    return newSchemaProperty("username", USERNAME_TITLE, USERNAME_DESCRIPTION, "", null, false, new String[0]);
  }

  /**
   * The 'secret' hint is used only here in this class, which sets the password apart from the
   * plain username.
   */
  public static SchemaProperty getPassword()
  {
    return newSchemaProperty("password", PASSWORD_TITLE, PASSWORD_DESCRIPTION, "", null, false, new String[]{"secret"});
  }

  /**
   * The default is null rather than a literal, so no default value is declared for security
   * trimming.
   */
  public static SchemaProperty getSecurityTrimming()
  {
    return newSchemaProperty("enable_security_trimming", SECURITY_TRIMMING_TITLE, SECURITY_TRIMMING_DESCRIPTION, null,null,false, new String[]{"advanced"});
  }

  /**
   * This uses the eight-argument overload so that CrawlDepthDefaultValueSupplier provides the
   * default, with null passed where the shorter overload takes a literal default.
   */
  public static SchemaProperty getCrawlDepth()
  {
    return newSchemaProperty("crawl_depth", "Max crawl depth", "Number of levels in a directory or site tree to descend for documents.", null, CrawlDepthDefaultValueSupplier.class, null, false, new String[0]);
  }

  /**
   * This default is the literal 'tree' rather than the empty string used by the other text
   * settings.
   */
  public static SchemaProperty getCrawlBounds()
  {
    return newSchemaProperty("bounds", "Crawl bounds", "Limits the crawl to a specific directory sub-tree, hostname or domain.", "tree", null, false, new String[0]);
  }

  /**
   * The include and exclude regexes both default to empty and carry no hints, so they appear as
   * ordinary settings.
   */
  public static SchemaProperty getIncludePaths()
  {
    return newSchemaProperty("include_paths", "Inclusive regexes", "Regular expressions for URI patterns to include. This will limit this datasource to only URIs that match the regular expression.", "", null, false, new String[0]);
  }

  public static SchemaProperty getExcludePaths()
  {
    return newSchemaProperty("exclude_paths", "Exclusive regexes", "Regular expressions for URI patterns to exclude. This will limit this datasource to only URIs that do not match the regular expression.", "", null, false, new String[0]);
  }

  /**
   * The description asks for whitespace-separated extensions without periods, such as 'pdf zip';
   * no pattern is given here to enforce that format.
   */
  public static SchemaProperty getIncludeExtensions()
  {
    return newSchemaProperty("include_extensions", INCLUDE_EXTENSIONS_TITLE, INCLUDE_EXTENSIONS_DESCRIPTION, "", null, false, new String[0]);
  }

  /**
   * The default is the string 'false', matching how FSBaseProps writes boolean defaults such as
   * ADD_FAILED_DOCS_DEFAULT.
   */
  public static SchemaProperty getWithKerberos()
  {
    return newSchemaProperty(FSCommonProps.WITH_KERBEROS, FSCommonProps.WITH_KERBEROS_TITLE, FSCommonProps.WITH_KERBEROS_DESCRIPTION, "false", null, false, new String[]{"advanced"});
  }

  /**
   * The principal and keytab are optional at the schema level; their dependence on with_kerberos
   * is stated only in the description text.
   */
  public static SchemaProperty getKerberosUser()
  {
    return newSchemaProperty(FSCommonProps.KERBEROS_USER, FSCommonProps.KERBEROS_USER_TITLE, FSCommonProps.KERBEROS_USER_DESCRIPTION, "", null, false, new String[]{"advanced"});
  }

  public static SchemaProperty getKerberosKeytab()
  {
    return newSchemaProperty(FSCommonProps.KERBEROS_KEYTAB, FSCommonProps.KERBEROS_KEYTAB_TITLE, FSCommonProps.KERBEROS_KEYTAB_DESCRIPTION, "", null, false, new String[]{"advanced"});
  }

  /**
   * Like getCrawlDepth, this uses the supplier overload, so its default mapping comes from
   * FieldMappingsFSDefaultSupplier. FSBaseProps references this class for its initialFieldMapping
   * field.
   */
  public static SchemaProperty getInitialFieldMapping()
  {
    return newSchemaProperty("initial_mapping", "Initial field mapping", "Provides mapping of fields before documents are sent to an index pipeline.", null, FieldMappingsFSDefaultSupplier.class, null, false, new String[]{"advanced"});
  }
}
