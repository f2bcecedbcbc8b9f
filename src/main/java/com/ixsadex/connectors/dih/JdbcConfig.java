package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.config.supplier.MaxDocsDefaultValueSupplier;

import java.util.List;

@Annotations.Schema(
  type = JdbcConfig.TYPE,
  title = JdbcConfig.TITLE,
  description = JdbcConfig.DESCRIPTION
)
@Annotations.SchemaPropertyOverrides(
  values = {
    @Annotations.SchemaPropertyOverride(field = "category", defaultValue = "Database"),
    @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = JdbcConfig.DESCRIPTION)
  }
)
public class JdbcConfig extends BaseConfig {

  public static final String TYPE = "jdbc-connector";
  public static final String TITLE = "JDBC";
  public static final String DESCRIPTION = "Connector for any JDBC database. This connector requires a JDBC driver to be loaded before creating the datasource.";

  public static final String DATA_SELECTION = "Data Selection";
  public static final String DELTA_QUERIES = "Delta Queries";

  public static final String URL_TITLE = "URL";
  public static final String URL_DESC = "A URL to the database, starting with jdbc and vendor name, e.g., 'jdbc:mysql://localhost/test'";
  public static final String DRIVER = "driver";
  public static final String DRIVER_TITLE = "JDBC Driver";
  public static final String DRIVER_DESC = "The class name of the JDBC driver to use to connect to the database. " +
    "Only JDBC4 drivers will appear in this list. If a JDBC3 driver has been uploaded but does not appear in the list, it may be possible to manually enter the class name.";

  public static final String MANUALLY_UPLOADED_DRIVER = "manually_uploaded_driver";
  public static final String MANUALLY_UPLOADED_DRIVER_TITLE = "Manually Uploaded JDBC Driver";
  public static final String MANUALLY_UPLOADED_DRIVER_DESC = "If you for whatever reason cannot use the blob store to " +
          "upload your JDBC driver and needed to load it manually into the connectors apps/libs directory, you can " +
          "specify the JDBC Driver class name here.";

  public static final String USERNAME_TITLE = "Username";
  public static final String USERNAME_DESC = "The username of a database account used for authentication and data access.";
  public static final String PASSWORD_TITLE = "Password";
  public static final String PASSWORD_DESC = "The password of the account used for authentication and data access.";

  public static final String DELTA_SQL_QUERY = "delta_sql_query";
  public static final String DELTA_SQL_QUERY_TITLE = "Delta SQL Query";
  public static final String DELTA_SQL_QUERY_DESC = "A SQL statement to select the delta (records added or changed) since " +
          "the last run of the datasource. For example, 'SELECT id FROM customers WHERE last_modified > $'. The $ " +
          "indicates the date and time of the last import.";

  public static final String DELTA_IMPORT_QUERY = "delta_import_query";
  public static final String DELTA_IMPORT_QUERY_TITLE = "Delta Import SQL Query";
  public static final String DELTA_IMPORT_QUERY_DESC = "A SQL statement to retrieve the delta records. If not defined, the " +
          "original SQL Statement will be used to retrieve delta records, which may be error prone in the case of " +
          "complex statements. If that occurs, you can define a secondary SQL statement that will only be used for " +
          "delta imports.";

  public static final String PRIMARY_KEY = "primary_key";
  public static final String PRIMARY_KEY_TITLE = "Primary Key";
  public static final String PRIMARY_KEY_DESC = "The column name of the primary key for the table.";

  public static final String SQL_SELECT_STATEMENT = "sql_select_statement";
  public static final String SQL_SELECT_STATEMENT_TITLE = "SQL Statement";
  public static final String SQL_SELECT_STATEMENT_DESC = "A SQL SELECT statement to choose the records to be retrieved.";

  public static final String NESTED_QUERIES = "nested_queries";
  public static final String NESTED_QUERIES_TITLE = "Nested queries";
  public static final String NESTED_QUERIES_DESC = "A nested query to join data from multiple tables. The nested query " +
          "will be used with the SQL Statement and must include the primary key with the $ character. For example, " +
          "'SELECT tag FROM tag WHERE document_tag.doc_id=$'.";

  public static final String CLEAN_IN_FULL_IMPORT_MODE = "clean_in_full_import_mode";
  public static final String CLEAN_IN_FULL_IMPORT_MODE_TITLE = "Clean in full import mode";
  public static final String CLEAN_IN_FULL_IMPORT_MODE_DESC = "Clean old records when doing a full import. This will " +
          "remove all records from the index before re-indexing.";
  public static final String CLEAN_IN_FULL_IMPORT_MODE_DEFAULT = "true";

  public static final String FETCH_SIZE = "fetch_size";
  public static final String FETCH_SIZE_TITLE = "JDBC fetch size";
  public static final String FETCH_SIZE_DESC = "The number of documents to retrieve per batch.";

  public static final String MAX_DOCS_TITLE = "Max Documents";
  public static final String MAX_DOCS_DESC = "The maximum number of documents to crawl. Use -1 to index all documents found.";

  public static final String CONVERT_TYPE = "convert_type";
  public static final String CONVERT_TYPE_TITLE = "Convert type";
  public static final String CONVERT_TYPE_DESCRIPTION = "If checked, the connector will automatically convert the" +
      " data from a column to the target Solr data-type. Otherwise, the connector will use the field type based on " +
      "the data type of the column from the JDBC result set.";
  public static final String CONVERT_TYPE_DEFAULT="true";

  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private JdbcProperties properties;

  @Annotations.SchemaPropertyGroups({
    @Annotations.SchemaPropertyGroup(label = DATA_SELECTION, properties = { SQL_SELECT_STATEMENT, PRIMARY_KEY, NESTED_QUERIES,
        CLEAN_IN_FULL_IMPORT_MODE, FETCH_SIZE, CONVERT_TYPE, "max_docs"}),
    @Annotations.SchemaPropertyGroup(label = DELTA_QUERIES, properties = { DELTA_SQL_QUERY, DELTA_IMPORT_QUERY }),
    @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = { "initial_mapping" })
  })
  private static class JdbcProperties extends BaseProps {
    @Annotations.SchemaProperty(name = "url", title = URL_TITLE, description = URL_DESC, required = true)
    @Annotations.StringProperty(minLength = 1)
    private String url;

    @Annotations.SchemaProperty(name = DRIVER, title = DRIVER_TITLE, description = DRIVER_DESC)
    private String driver;

    @Annotations.SchemaProperty(name = MANUALLY_UPLOADED_DRIVER, title = MANUALLY_UPLOADED_DRIVER_TITLE,
        description = MANUALLY_UPLOADED_DRIVER_DESC)
    private String manuallyUploadedDriver;

    @Annotations.SchemaProperty(name = "username", title = USERNAME_TITLE, description = USERNAME_DESC)
    private String username;

    @Annotations.SchemaProperty(name = "password", title = PASSWORD_TITLE, description = PASSWORD_DESC, hints = { "secret" })
    private String password;

    @Annotations.SchemaProperty(name = SQL_SELECT_STATEMENT, title = SQL_SELECT_STATEMENT_TITLE, description = SQL_SELECT_STATEMENT_DESC,
        required = true, hints = { "lengthy" })
    private String sqlSelectStatement;

    @Annotations.SchemaProperty(name = PRIMARY_KEY, title = PRIMARY_KEY_TITLE, description = PRIMARY_KEY_DESC)
    private String primaryKey;

    @Annotations.SchemaProperty(name = NESTED_QUERIES, title = NESTED_QUERIES_TITLE, description = NESTED_QUERIES_DESC,
        hints = { "lengthy" })
    @Annotations.ArrayProperty
    private List<String> nestedQueries;

    @Annotations.SchemaProperty(name = CLEAN_IN_FULL_IMPORT_MODE, title = CLEAN_IN_FULL_IMPORT_MODE_TITLE,
        description = CLEAN_IN_FULL_IMPORT_MODE_DESC, defaultValue = CLEAN_IN_FULL_IMPORT_MODE_DEFAULT)
    @Annotations.BooleanProperty
    private boolean cleanInFullImportMode;

    @Annotations.SchemaProperty(name = CONVERT_TYPE, title = CONVERT_TYPE_TITLE,
        description = CONVERT_TYPE_DESCRIPTION, defaultValue = CONVERT_TYPE_DEFAULT)
    @Annotations.BooleanProperty
    private boolean convertType;

    @Annotations.SchemaProperty(name = FETCH_SIZE, title = FETCH_SIZE_TITLE, description = FETCH_SIZE_DESC)
    @Annotations.IntegerProperty
    private int fetchSize;

    @Annotations.SchemaProperty(name = "max_docs", title = MAX_DOCS_TITLE, description = MAX_DOCS_DESC,
      defaultValueSupplier = MaxDocsDefaultValueSupplier.class)
    @Annotations.IntegerProperty
    private int maxDocs;

    @Annotations.SchemaProperty(name = DELTA_SQL_QUERY, title = DELTA_SQL_QUERY_TITLE, description = DELTA_SQL_QUERY_DESC,
        hints = { "code", "javascript" })
    private String deltaSqlQuery;

    @Annotations.SchemaProperty(name = DELTA_IMPORT_QUERY, title = DELTA_IMPORT_QUERY_TITLE, description = DELTA_IMPORT_QUERY_DESC,
        hints = { "code", "javascript" })
    private String deltaImportQuery;

    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private Boolean commitOnFinish;

    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private Boolean verifyAccess;

    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private FieldMappingConfig initialFieldMapping;
  }

  @Override
  public JdbcProperties getProperties() {
    return properties;
  }
}
