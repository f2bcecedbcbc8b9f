/*
 * Describes the configuration schema for the SolrXML connector datasource. The annotations on the
 * class and on the nested properties class are read by SchemaGenerator.processObject (called from
 * SolrXMLType.getSchema) to build the form and validation schema. The public constants do two
 * jobs: they fill in annotation attributes here, and other classes reuse them. SolrXMLType takes
 * TITLE and DESCRIPTION, and SolrXmlFetcher reads the INCLUDE_DS_META and GENERATE_UNIQUE_KEY
 * property keys. The nested properties class carries no logic, only the field names, defaults and
 * constraints the schema exposes.
 */
package com.ixsadex.connectors.solrxml;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.config.supplier.MaxDocsDefaultValueSupplier;

import java.util.List;

/**
 * The overrides give the inherited "category" field the default "Filesystem", which is the same
 * value SolrXMLType passes to its superclass. They also give "type_description" the DESCRIPTION
 * text.
 */
@Annotations.Schema(
  type = SolrXMLConfig.TYPE,
  title = SolrXMLConfig.TITLE,
  description = SolrXMLConfig.DESCRIPTION)
@Annotations.SchemaPropertyOverrides(values = {
  @Annotations
    .SchemaPropertyOverride(field = "category", defaultValue = "Filesystem"),
  @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = SolrXMLConfig.DESCRIPTION)
})
public class SolrXMLConfig extends BaseConfig {

  // schema constants
  public static final String TYPE = "solrxml-connector";
  // TITLE and DESCRIPTION are also passed to the DataSourceType constructor in SolrXMLType, so
  // changing them changes both the schema and the registered type.
  public static final String TITLE = "SolrXML";
  public static final String DESCRIPTION =
    "Connector to index XML files formatted according to Solr's XML structure. " +
    "This connector can only index SolrXML formatted documents and is not a generic XML file crawler. " +
    "Per the Solr standard, all XML files must include the <add> tag in order for the documents to be added to the index.";

  public static final String PATH_TITLE = "Path";
  public static final String PATH_DESC = "Name of the file to read, or directory containing files to read.";
  public static final String URL_TITLE = "URL";
  public static final String URL_DESC = "Read-only value that shows the absolute path.";
  public static final String MAX_DOCS_TITLE = "Max documents";
  // The fetcher turns any negative max_docs into Integer.MAX_VALUE, so -1, or any other negative
  // number, means no limit.
  public static final String MAX_DOCS_DESC = "The maximum number of documents to crawl. Use -1 to index all documents found.";
  public static final String INCLUDE_PATHS_TITLE = "Include paths";
  public static final String INCLUDE_PATHS_DESC = "An array of regular expression patterns that indicate documents to be included in the index. Multiple expressions can be separated by commas.";
  // The concatenation produces the text [".*\\.xml"]. Read as a JSON array, that holds the single
  // regex .*\.xml. The regex must match the whole absolute file path, so /data/a.xml passes and
  // /data/a.xml.bak does not.
  public static final String INCLUDE_PATHS_DEFAULT = ""
    + "["
    + "\".*\\\\.xml\""
    + "]"
    + "";
  public static final String EXCLUDE_PATHS_TITLE = "Exclude paths";
  public static final String EXCLUDE_PATHS_DESC = "An array of regular expression patterns that indicate documents to be excluded from the index. Multiple expressions can be separated by commas.";
  // The pieces join to [], an empty array, so by default no file is excluded.
  public static final String EXCLUDE_PATHS_DEFAULT = ""
    + "["
    + ""
    + "]"
    + "";

  // SolrXmlFetcher.init reads this key. Only an explicit false turns off the pipeline context
  // property "apply_context_property"; a missing value leaves it alone.
  public static final String INCLUDE_DS_META = "include_datasource_metadata";
  public static final String INCLUDE_DS_META_TITLE = "Include datasource metadata?";
  public static final String INCLUDE_DS_META_DESC = "Set True to add '_lw_data_source_s' and '_lw_data_source_type_s'" +
    " fields to each document in addition to fields found in the file. These fields will ensure these documents are" +
    " associated with this datasource for faceting, information shown in the UI, or later document removal.";
  public static final String INCLUDE_DS_META_DEFAULT = "true";
  // The fetcher's processor reads this key for every added document. When it is true, a random id
  // value is appended to the document's "id" field.
  public static final String GENERATE_UNIQUE_KEY = "generate_unique_key";
  public static final String GENERATE_UNIQUE_KEY_TITLE = "Generate unique key?";
  public static final String GENERATE_UNIQUE_KEY_DESC = "If true, a unique identifier will be added to each document." +
    " In most cases, this is an 'id' field, unless it was changed in your implementation. If your documents already" +
    " include an ID field, you can set this to false.";
  public static final String GENERATE_UNIQUE_KEY_DEFAULT = "true";

  // The schema for this field comes from CommonSchemaPropertyMetadata, while the field's type
  // supplies the nested connector-specific properties.
  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  SolrXMLProperties properties;

  @Override
  public SolrXMLProperties getProperties() {
    return properties;
  }

  // The group names refer to schema property names such as "include_paths", not to the Java field
  // names.
  @Annotations.SchemaPropertyGroups({
    @Annotations.SchemaPropertyGroup(label = "Limit Documents", properties = {"include_paths", "exclude_paths"}),
    @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = "initial_mapping")
  })
  private static class SolrXMLProperties extends BaseProps {
    // Marked required with a minimum length of 1. SolrXMLType.validate trims the value and writes
    // it back before it is resolved as a file.
    @Annotations.SchemaProperty(title = PATH_TITLE, name = "path", description = PATH_DESC, required = true)
    @Annotations.StringProperty(minLength = 1)
    private String path;

    @Annotations.SchemaProperty(title = INCLUDE_DS_META_TITLE, name = INCLUDE_DS_META, description = INCLUDE_DS_META_DESC, defaultValue = INCLUDE_DS_META_DEFAULT)
    @Annotations.BooleanProperty
    private Boolean includeDatasourceMetadata;

    @Annotations.SchemaProperty(title = GENERATE_UNIQUE_KEY_TITLE, name = GENERATE_UNIQUE_KEY, description = GENERATE_UNIQUE_KEY_DESC, defaultValue = GENERATE_UNIQUE_KEY_DEFAULT)
    @Annotations.BooleanProperty
    private Boolean generateUniqueKey;

    // No literal default is given; the default comes from MaxDocsDefaultValueSupplier when the
    // schema is built.
    @Annotations.SchemaProperty(title = MAX_DOCS_TITLE, name = "max_docs", description = MAX_DOCS_DESC, defaultValueSupplier = MaxDocsDefaultValueSupplier.class)
    private Integer maxDocs;

    // Hidden and read-only because SolrXMLType.cast overwrites it with the file URI resolved from
    // path.
    @Annotations.SchemaProperty(title = URL_TITLE, name = "url", description = URL_DESC, hints = { "readonly", "hidden" })
    @Annotations.StringProperty(minLength = 1)
    private String url;

    // When verification is on and this property is missing, SolrXMLType.validate also fills in the
    // same .*\.xml pattern.
    @Annotations.SchemaProperty(title = INCLUDE_PATHS_TITLE, name = "include_paths", description = INCLUDE_PATHS_DESC)
    @Annotations.ArrayProperty(defaultValue = INCLUDE_PATHS_DEFAULT)
    private List<String> includePaths;

    @Annotations.SchemaProperty(title = EXCLUDE_PATHS_TITLE, name = "exclude_paths", description = EXCLUDE_PATHS_DESC)
    @Annotations.ArrayProperty(defaultValue = EXCLUDE_PATHS_DEFAULT)
    private List<String> excludePaths;

    // These three fields take their schema definitions from BaseCommonProps instead of declaring
    // their own titles and defaults here.
    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private Boolean commitOnFinish;

    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private Boolean verifyAccess;

    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private FieldMappingConfig initialFieldMapping;
  }

}
