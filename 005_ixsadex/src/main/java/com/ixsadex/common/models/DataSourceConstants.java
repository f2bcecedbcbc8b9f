/*
 * Constant pool for datasource definitions: UI titles and descriptions for schema fields, minimum
 * lengths, default values, the id pattern, crawl bound names, category labels, property key names,
 * group labels and connector type names. DataSourceType reads many of these while building its
 * schema, so a key string here is the exact JSON key a stored datasource must use.
 */
package com.ixsadex.common.models;

public interface DataSourceConstants {

    String TITLE_FOR_VERIFY_ACCESS = "Validate access";
    String DESC_FOR_VERIFY_ACCESS = "Set to true to require successful connection to the filesystem before saving this datasource.";

    String TITLE_FOR_DATASOURCE_ID = "Datasource ID";
    String DESCRIPTION_FOR_DATASOURCE_ID = "Unique name for this datasource.";

    String TITLE_FOR_CONNECTOR_TYPE = "Connector Type";
    String DESCRIPTION_FOR_CONNECTOR_TYPE = "Connector Type.";

    String TITLE_FOR_DS_TYPE = "Datasource Type";
    String DESC_FOR_DS_TYPE = "Datasource type supported by the selected connector type.";

    String TITLE_FOR_PIPELINE_ID = "Pipeline ID";
    String DESC_FOR_PIPELINE_ID= "Name of an existing index pipeline for processing documents.";

    String TITLE_FOR_DS_DESC = "Description";
    String DESC_FOR_DS_DESC = "Optional description for this datasource.";

    String TITLE_FOR_CATEGORY = "Category";

    String TITLE_FOR_TYPE_DESC = "Type Description";

    String TITLE_FOR_PROPERTIES = "Properties";
    String DESC_FOR_PROPERTIES = "Datasource configuration properties";

    String TITLE_FOR_COLLECTION = "Collection";
    String DESC_FOR_COLLECTION = "Collection documents will be indexed to.";

    String TITLE_FOR_INITIAL_FIELD_MAPPING = "Initial field mapping";
    String DESC_FOR_INITIAL_FIELD_MAPPING = "Provides mapping of fields before documents are sent to an index pipeline.";

    String TITLE_FOR_CONNECTOR_DB = "Connector DB";
    String DESC_FOR_CONNECTOR_DB = "Type and properties for a ConnectorDB implementation to use with this datasource.";

    String TITLE_FOR_CONNECTOR_DB_TYPE = "Implementation Class Name";
    String DESC_FOR_CONNECTOR_DB_TYPE = "Fully qualified class name of ConnectorDb implementation.";

    String TITLE_FOR_DB_INLINKS = "Process Inlinks?";
    String DESC_FOR_DB_INLINKS = "Keep track of incoming links. This negatively impacts performance and size of DB.";
    /**
     * Default for the hidden db.inlinks flag in the schema; the db.aliases flag has no matching
     * constant and DataSourceType writes false for it inline.
     */
    Boolean DEF_FOR_DB_INLINKS = false;

    /**
     * A minimum of 1 makes an empty string fail schema checks for the id, connector type,
     * datasource type, pipeline id and db type fields.
     */
    int MIN_LENGTH_FOR_ID = 1;
    int MIN_LENGTH_FOR_CONNECTOR_TYPE = 1;
    int MIN_LENGTH_FOR_DS_TYPE = 1;
    int MIN_LENGTH_FOR_PIPELINE_ID = 1;
    int MIN_LENGTH_FOR_DB_TYPE = 1;

    /**
     * Becomes the default of the required, hidden db.type property, so a datasource that omits it
     * still names a ConnectorDb class.
     */
    String DEF_FOR_DB_TYPE = "com.ixsadex.connectors.db.impl.MapDbConnectorDb";

    String TITLE_FOR_DB_ALIASES = "Process Aliases?";
    String DESC_FOR_DB_ALIASES = "Keep track of original URI-s that resolved to the current URI. This negatively impacts performance and size of DB.";

    String TITLE_FOR_DB_INV_ALIASES = "Process Inverted Aliases?";
    String DESC_FOR_DB_INV_ALIASES = "Keep track of target URI-s that the current URI resolves to. This negatively impacts performance and size of DB.";
    Boolean DEF_FOR_DB_INV_ALIASES = false;

    String TITLE_FOR_CRAWL_BOUNDS_MAX_CRAWL_DEPTH = "Max crawl depth";
    String DESC_FOR_CRAWL_BOUNDS_MAX_CRAWL_DEPTH = "Number of levels in a directory or site tree to descend for documents.";

    String TITLE_FOR_CRAWL_BOUNDS = "Crawl bounds";
    String DESC_FOR_CRAWL_BOUNDS = "Limits the the crawl to a specific directory sub-tree, hostname or domain.";

    String TITLE_FOR_INC_PATHS = "Inclusive regexes";
    String DESC_FOR_INC_PATHS = "Regular expressions for URI patterns to include. This will limit this datasource to only URIs that match the regular expression.";

    String TITLE_FOR_EXCLUDE_PATHS = "Exclusive regexes";
    String DESC_FOR_EXCLUDE_PATHS = "Regular expressions for URI patterns to exclude. This will limit this datasource to only URIs that do not match the regular expression.";

    String TITLE_FOR_COMMIT_ON_FINISH = "Solr commit on finish";
    String DESC_FOR_COMMIT_ON_FINISH = "Set to true for a request to be sent to Solr after the last batch has been fetched to commit the documents to the index.";

    String CONSUMER_KEY = "consumer_key";
    String CONSUMER_SECRET = "consumer_secret";
    String ACCESS_TOKEN = "access_token";
    String TOKEN_SECRET = "token_secret";

    String SLEEP_AMOUNT = "sleep";
    int DEFAULT_SLEEP = 10000;
    long DEFAULT_MAX_DOCS = -1;

    /**
     * Prepended to field names in validation errors about the nested properties object, so an
     * error on "collection" is reported as "properties.collection".
     */
    String PROPERTIES_PREFIX = "properties.";
    /**
     * Anchored to the whole string and needs at least one character from letters, digits,
     * underscore or hyphen: "my-ds_1" matches, while "my ds", "ds.1" and "" do not. It is checked
     * both by the id schema and directly in DataSourceType.validate.
     */
    String ID_PATTERN = "^[a-zA-Z0-9_-]+$";

    /**
     * addBoundaryLimitsSchema turns each constant's name into an allowed value of the bounds
     * property, in declaration order, so adding or renaming a constant changes which stored values
     * pass validation.
     */
    enum Bounds {
        tree,
        host,
        domain,
        none
    }

    /**
     * Top-level keys: properties holds the connector-specific nested object, and category is a
     * hidden read-only field whose default comes from the type's constructor.
     */
    String PROPERTIES = "properties";
    String CATEGORY = "category";

    /**
     * Human-readable category labels, kept as plain strings rather than an enum.
     */
    String CATEGORY_FS = "Filesystem";
    String CATEGORY_DB = "Database";
    String CATEGORY_REPO = "Repository";
    String CATEGORY_HADOOP = "Hadoop cluster";
    String CATEGORY_WEB = "Web";
    String CATEGORY_PUSH = "Push content";
    String CATEGORY_TWITTER = "Twitter";
    String CATEGORY_SCRIPT = "Script";
    String CATEGORY_SOCIAL = "Social";
    String CATEGORY_LOGGING = "Logging";

    /*
    * Datasource property keys
    * */
    String NAME = "name";
    String TITLE = "title";
    String TYPE_DESCRIPTION = "type_description";
    String URL = "url";
    String EXCLUDE_PATHS = "exclude_paths";
    String INCLUDE_PATHS = "include_paths";
    String INCLUDE_EXTENSIONS = "include_extensions";
    String CRAWL_BOUNDS = "bounds";
    String MAX_BYTES = "max_bytes";
    String MAX_THREADS = "max_threads";
    String INDEX_DIRECTORIES = "index_directories";
    String REMOVE_OLD_DOCS = "remove_old_docs";
    String MAX_DOCS = "max_docs";
    String CRAWL_DEPTH = "crawl_depth";
    String DESCRIPTION = "description";
    String DS_TYPE = "type";
    String CONNECTOR_TYPE = "connector";
    String COLLECTION = "collection";
    String INITIAL_MAPPING = "initial_mapping";
    String ID = "id";
    String PATH = "path";
    String USERNAME = "username";
    String PASSWORD = "password";
    String WINDOWSDOMAIN = "windows_domain";
    String AUTHENTICATION = "auth";
    String PROXY_HOST = "proxy_host";
    String PROXY_PORT = "proxy_port";
    String PROXY_USERNAME = "proxy_username";
    String PROXY_PASSWORD = "proxy_password";
    String COMMIT_ON_FINISH = "commit_on_finish";
    /**
     * Same string as ConnectorsConstants.P_VERIFY_ACCESS, so a request parameter and a datasource
     * property share one name.
     */
    String VERIFY_ACCESS = "verify_access";
    String FS_CRAWL_HOME = "filesystem.crawl.home";
    String IGNORE_ROBOTS = "ignore_robots";
    String FOLLOW_LINKS = "follow_links";
    String ADD_FAILED_DOCS = "add_failed_docs";
    String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";
    String MAX_RETRIES = "max_retries";
    /**
     * PIPELINE, DB and the other keys here are used both as schema property names and as lookup
     * keys into a datasource's properties map.
     */
    String PIPELINE = "pipeline";
    String DB = "db";
    String DB_TYPE = "type";
    String DB_INLINKS = "inlinks";
    String DB_ALIASES = "aliases";
    String DB_INV_ALIASES = "inv_aliases";
    String SPLITTER = "splitter";
    String BATCH_ID = "batch_id";

    /**
     * Property group labels; DataSourceType keeps its own "Field Mapping" group name private
     * rather than listing it here.
     */
    String LIMIT_DOCUMENTS_GROUP = "Limit Documents";
    String COMPLEX_DOCUMENTS_GROUP = "Complex Documents";
    String CRAWL_PERFORMANCE_GROUP = "Crawl Performance";
    String SECURITY_TRIMMING_GROUP = "Security Trimming";
    String LINK_DISCOVERY_GROUP = "Link Discovery";
    String CRAWL_HISTORY_GROUP = "Crawl History";
    String KERBEROS_AUTHENTICATION = "Kerberos Authentication";

    /**
     * Connector type identifiers as plain strings.
     */
    String SHAREPOINT = "sharepoint";
    String GITHUB = "github";
    String FILE = "file";
    String WEB = "web";
    String GOOGLE_DRIVE = "googledrive";
    String JAVASCRIPT = "javascript";
}
