/*
 * Central set of datasource configuration strings: display titles and descriptions for form
 * fields, the keys those values are stored under, category and field-group labels, and a few
 * defaults and patterns. As interface fields they are all implicitly public, static and final, so
 * every implementer and importer shares one copy, and the explicit static final modifiers change
 * nothing.
 */
package com.ixsadex.connectors.models;

public interface DataSourceConstants {

  /**
   * Each TITLE_FOR_X labels a field and the matching DESC_FOR_X or DESCRIPTION_FOR_X explains it,
   * while the key its value is stored under sits in the lower block, here VERIFY_ACCESS.
   */
  static final String TITLE_FOR_VERIFY_ACCESS = "Validate access";
  static final String DESC_FOR_VERIFY_ACCESS = "Set to true to require successful connection to the filesystem before saving this datasource.";

  static final String TITLE_FOR_DATASOURCE_ID = "Datasource ID";
  static final String DESCRIPTION_FOR_DATASOURCE_ID = "Unique name for this datasource.";

  static final String TITLE_FOR_CONNECTOR_TYPE = "Connector Type";
  static final String DESCRIPTION_FOR_CONNECTOR_TYPE = "Connector Type.";

  static final String TITLE_FOR_DS_TYPE = "Datasource Type";
  static final String DESC_FOR_DS_TYPE = "Datasource type supported by the selected connector type.";

  static final String TITLE_FOR_PIPELINE_ID = "Pipeline ID";
  static final String DESC_FOR_PIPELINE_ID = "Name of an existing index pipeline for processing documents.";

  static final String TITLE_FOR_PARSER_CONFIG_ID = "Parser";
  static final String DESC_FOR_PARSER_CONFIG_ID = "Parser used when parsing raw content. " +
          "For some connectors, a configuration to 'retry' parsing if an error occurs is available as an advanced setting";
  /**
   * Default paired with the parser title and description above.
   */
  static final String DEF_FOR_PARSER_CONFIG_ID = "_system";

  static final String TITLE_FOR_DS_DESC = "Description";
  static final String DESC_FOR_DS_DESC = "Optional description for this datasource.";

  /**
   * Category and type description have titles here but no description strings.
   */
  static final String TITLE_FOR_CATEGORY = "Category";
  static final String TITLE_FOR_TYPE_DESC = "Type Description";

  static final String TITLE_FOR_PROPERTIES = "Properties";
  static final String DESC_FOR_PROPERTIES = "Datasource configuration properties";

  static final String TITLE_FOR_COLLECTION = "Collection";
  static final String DESC_FOR_COLLECTION = "Collection documents will be indexed to.";

  static final String TITLE_FOR_INITIAL_FIELD_MAPPING = "Initial field mapping";
  static final String DESC_FOR_INITIAL_FIELD_MAPPING = "Provides mapping of fields before documents are sent to an index pipeline.";

  static final String TITLE_FOR_CONNECTOR_DB = "Connector DB";
  /**
   * The DB_ keys further down (type, inlinks, aliases, inv_aliases) name the settings that these
   * db titles and descriptions describe.
   */
  static final String DESC_FOR_CONNECTOR_DB = "Type and properties for a ConnectorDB implementation to use with this datasource.";

  static final String TITLE_FOR_CONNECTOR_DB_TYPE = "Implementation Class Name";
  static final String DESC_FOR_CONNECTOR_DB_TYPE = "Fully qualified class name of ConnectorDb implementation.";

  static final String TITLE_FOR_DB_INLINKS = "Process Inlinks?";
  static final String DESC_FOR_DB_INLINKS = "Keep track of incoming links. This negatively impacts performance and size of DB.";

  /**
   * Declared without modifiers, yet as an interface field it is still a public static final
   * constant.
   */
  int MIN_LENGTH_FOR_ID = 1;
  /**
   * Default value for the db implementation class, written in the fully qualified form that
   * DESC_FOR_CONNECTOR_DB_TYPE asks for.
   */
  static final String DEF_FOR_DB_TYPE = "com.ixsadex.connectors.db.impl.MapDbConnectorDb";

  static final String TITLE_FOR_DB_ALIASES = "Process Aliases?";
  static final String DESC_FOR_DB_ALIASES = "Keep track of original URI-s that resolved to the current URI. This negatively impacts performance and size of DB.";

  static final String TITLE_FOR_DB_INV_ALIASES = "Process Inverted Aliases?";
  static final String DESC_FOR_DB_INV_ALIASES = "Keep track of target URI-s that the current URI resolves to. This negatively impacts performance and size of DB.";

  static final String TITLE_FOR_CRAWL_BOUNDS_MAX_CRAWL_DEPTH = "Max crawl depth";
  static final String DESC_FOR_CRAWL_BOUNDS_MAX_CRAWL_DEPTH = "Number of levels in a directory or site tree to descend for documents.";

  static final String TITLE_FOR_CRAWL_BOUNDS = "Crawl bounds";
  static final String DESC_FOR_CRAWL_BOUNDS = "Limits the crawl to a specific directory sub-tree, hostname or domain.";


  /**
   * The include and exclude regex settings work as opposites: per their descriptions, a URI kept
   * by include_paths must match, and one kept by exclude_paths must not.
   */
  static final String TITLE_FOR_INC_PATHS = "Inclusive regexes";
  static final String DESC_FOR_INC_PATHS = "Regular expressions for URI patterns to include. This will limit this datasource to only URIs that match the regular expression.";

  static final String TITLE_FOR_EXCLUDE_PATHS = "Exclusive regexes";
  static final String DESC_FOR_EXCLUDE_PATHS = "Regular expressions for URI patterns to exclude. This will limit this datasource to only URIs that do not match the regular expression.";

  static final String TITLE_FOR_COMMIT_ON_FINISH = "Solr commit on finish";
  static final String DESC_FOR_COMMIT_ON_FINISH = "Set to true for a request to be sent to Solr after the last batch has been fetched to commit the documents to the index.";

  static final String CONSUMER_KEY = "consumer_key";
  static final String CONSUMER_SECRET = "consumer_secret";
  static final String ACCESS_TOKEN = "access_token";
  static final String TOKEN_SECRET = "token_secret";
  static final String SLEEP_AMOUNT = "sleep";
  /**
   * Default paired with the "sleep" key of SLEEP_AMOUNT.
   */
  static final int DEFAULT_SLEEP = 10000;
  /**
   * Default paired with the "max_docs" key of MAX_DOCS; it is a long, unlike DEFAULT_SLEEP.
   */
  static final long DEFAULT_MAX_DOCS = -1;
  /**
   * PROPERTIES plus a dot, for dotted keys; prepended to URL it gives "properties.url".
   */
  static final String PROPERTIES_PREFIX = "properties.";
  /**
   * Anchored at both ends, so the whole id must be one or more ASCII letters, digits, underscores
   * or hyphens: "crawl_web-1" matches, while "crawl web" and "" do not, so an empty id also fails
   * MIN_LENGTH_FOR_ID of 1.
   */
  static final String ID_PATTERN = "^[a-zA-Z0-9_-]+$";

  /**
   * Made of letters and underscores only, so an id that matches ID_PATTERN still matches with this
   * appended, e.g. "docs_samplelw_tmp".
   */
  static final String TMP_DS_SUFFIX = "_samplelw_tmp";

  static final String DATASOURCES = "datasources";

  /**
   * Lower-case keys from here on are storage names, distinct from the readable titles above, so
   * values must be looked up by these and not by titles.
   */
  static final String COLLECTION_IDS = "collectionIds";
  static final String PROPERTIES = "properties";
  static final String CATEGORY = "category";
  /**
   * Category values are display words with capitals and spaces, such as "Push content", so they
   * compare as exact strings and would not pass ID_PATTERN.
   */
  static final String CATEGORY_FS = "Filesystem";
  static final String CATEGORY_DB = "Database";
  static final String CATEGORY_REPO = "Repository";
  static final String CATEGORY_WEB = "Web";
  static final String CATEGORY_PUSH = "Push content";
  static final String CATEGORY_SCRIPT = "Script";
  static final String CATEGORY_SOCIAL = "Social";

  static final String NAME = "name";
  static final String TITLE = "title";
  static final String TYPE_DESCRIPTION = "type_description";
  static final String URL = "url";
  static final String EXCLUDE_PATHS = "exclude_paths";
  static final String INCLUDE_PATHS = "include_paths";
  static final String INCLUDE_EXTENSIONS = "include_extensions";
  static final String CRAWL_BOUNDS = "bounds";
  static final String MAX_BYTES = "max_bytes";
  static final String MAX_THREADS = "max_threads";
  static final String INDEX_DIRECTORIES = "index_directories";
  static final String MAX_DOCS = "max_docs";
  static final String CRAWL_DEPTH = "crawl_depth";
  static final String DESCRIPTION = "description";
  /**
   * DS_TYPE and DB_TYPE below both hold "type"; only the object a key is looked up in tells them
   * apart.
   */
  static final String DS_TYPE = "type";
  /**
   * The key is "connector", not "type", so it does not clash with DS_TYPE.
   */
  static final String CONNECTOR_TYPE = "connector";
  static final String COLLECTION = "collection";
  static final String INITIAL_MAPPING = "initial_mapping";
  static final String ID = "id";
  static final String PATH = "path";
  static final String USERNAME = "username";
  /**
   * PASS_FIELD and PROXY_PASS_FIELD hold the names of password keys, not passwords.
   */
  static final String PASS_FIELD = "password";
  static final String AUTHENTICATION = "auth";
  static final String PROXY_HOST = "proxy_host";
  static final String PROXY_PORT = "proxy_port";
  static final String PROXY_USERNAME = "proxy_username";
  static final String PROXY_PASS_FIELD = "proxy_password";
  static final String COMMIT_ON_FINISH = "commit_on_finish";
  static final String VERIFY_ACCESS = "verify_access";
  static final String FS_CRAWL_HOME = "filesystem.crawl.home";
  static final String IGNORE_ROBOTS = "ignore_robots";
  static final String ADD_FAILED_DOCS = "add_failed_docs";
  static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";
  static final String PIPELINE = "pipeline";
  /**
   * Spelled in camelCase, like COLLECTION_IDS, unlike the snake_case keys around it, so lookups
   * must use exactly "parserId".
   */
  static final String PARSER_ID = "parserId";
  static final String DB = "db";
  static final String DB_TYPE = "type";
  static final String DB_INLINKS = "inlinks";
  static final String DB_ALIASES = "aliases";
  static final String DB_INV_ALIASES = "inv_aliases";
  static final String BATCH_ID = "batch_id";

  // Field groups
  static final String LIMIT_DOCUMENTS_GROUP = "Limit Documents";
  /**
   * Group labels are display strings; KERBEROS_AUTHENTICATION lacks the _GROUP suffix but sits in
   * the same set.
   */
  static final String CRAWL_PERFORMANCE_GROUP = "Crawl Performance";
  static final String SECURITY_TRIMMING_GROUP = "Security Trimming";
  static final String LINK_DISCOVERY_GROUP = "Link Discovery";
  static final String CRAWL_HISTORY_GROUP = "Crawl History";
  static final String KERBEROS_AUTHENTICATION = "Kerberos Authentication";
  static final String FIELD_MAPPING_GROUP = "Field Mapping";
  static final String AUTHENTICATION_GROUP = "Authentication";
  static final String DEDUPE_GROUP = "Dedupe";
  static final String RECRAWL_RULES_GROUP = "Recrawl Rules";

  /**
   * Lower-case type words, distinct from the capitalized CATEGORY_FS and CATEGORY_WEB labels.
   */
  static final String FILE = "file";
  static final String WEB = "web";
  static final String INPUT = "input";

  /**
   * Standard MIME wildcard matching every type/subtype pair.
   */
  static final String WILDCARD_MIMETYPE = "*/*";

  /**
   * Constant names are lower case, so name() and valueOf() use the stored spelling:
   * valueOf("tree") works, while valueOf("Tree") throws IllegalArgumentException. Three values
   * match the sub-tree, hostname and domain limits in DESC_FOR_CRAWL_BOUNDS, plus none.
   */
  enum Bounds {
    tree, host, domain, none
  };
}
