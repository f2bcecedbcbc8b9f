/*
 * Defines the Solr connector's configuration schema. String constants give each property's key,
 * title, description and default, and the class and field annotations pass them to the schema
 * framework. The nested SolrProperties holds the setting values and sorts the paging and filtering
 * settings into a "Limit Documents" group and the mapping into a "Field Mapping" group. Annotation
 * attributes must be compile-time constants, so each constant used in an annotation is a static
 * final String built only from literals.
 */
package com.ixsadex.connectors.solr;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.nio.charset.StandardCharsets;

/**
 * The type and title repeat TYPE and TITLE as literals, while the description and both overrides
 * reuse constants, so editing TYPE or TITLE alone does not change the schema.
 */
@Annotations.Schema(type = "solr-connector",
                    title = "Solr Index",
                    description = SolrConfig.DESCRIPTION)
@Annotations.SchemaPropertyOverrides(values = {
  @Annotations.SchemaPropertyOverride(field="category", defaultValue=SolrConfig.CATEGORY),
  @Annotations.SchemaPropertyOverride(field="type_description", defaultValue=SolrConfig.DESCRIPTION)
})
public class SolrConfig extends BaseConfig {
  public static final String TYPE = "solr-connector";
  public static final String CATEGORY = "Repository";
  public static final String TITLE = "Solr Index";
  public static final String DESCRIPTION = "A connector that pulls selected documents from an external Solr instance or cluster.";

  // Each setting below follows one pattern: the key the schema property is declared under, then
  // the title and description passed to that same declaration.
  public static final String SOLR_BASE_URL = "solr_base_url";
  public static final String SOLR_BASE_URL_TITLE = "Standalone Solr server base URL";
  public static final String SOLR_BASE_DESC = "If using a single Solr instance, enter the base URL, e.g.," +
                                              "  http://solrhost.example.com:8983/solr/.";

  public static final String ZK_HOST_STRING = "zk_host_string";
  public static final String ZK_HOST_STRING_TITLE = "SolrCloud ZooKeeper host string";
  public static final String ZK_HOST_STRING_DESC = "If using a SolrCloud instance, enter the ZooKeeper connect string," +
                                                   " e.g., zkServerA:2181,zkServerB:2181,zkServerC:2181/solr.";

  public static final String SOURCE_COLLECTION = "source_collection";
  public static final String SOURCE_COLLECTION_TITLE = "Source collection";
  public static final String SOURCE_COLLECTION_DESC = "Collection or Core name in the source Solr instance/cluster." +
                                                      " If not defined, the default core will be used.";

  public static final String SOLR_QUERY = "solr_query";
  public static final String SOLR_QUERY_TITLE = "Query to execute";
  // DEFAULT_SOLR_QUERY is declared further down, so it is referenced through the class name; a
  // simple-name reference to a later static field in an initializer is rejected as an illegal
  // forward reference.
  public static final String SOLR_QUERY_DESC = "Query to select documents from the source Solr instance/cluster." +
                                               " If not defined, the default query " + SolrConfig.DEFAULT_SOLR_QUERY + " will be used.";

  public static final String SOLR_FILTER_QUERIES = "solr_filter_queries";
  public static final String SOLR_FILTER_QUERIES_TITLE = "Filter queries to execute";
  public static final String SOLR_FILTER_QUERIES_DESC = "Filter queries to select documents from the source Solr" +
                                                        " instance/cluster. Multiple filter queries should be separated with commas.";

  public static final String SOLR_FIELD_LIST = "solr_field_list";
  public static final String SOLR_FIELD_LIST_TITLE = "Stored fields to retrieve";
  public static final String SOLR_FIELD_LIST_DESC = "Fields to fetch from the source Solr instance/cluster, which must" +
                                                    " be stored fields. Multiple field names should be separated with commas.";

  public static final String SOLR_PAGE_SIZE = "solr_page_size";
  public static final String SOLR_PAGE_SIZE_TITLE = "Page size";
  public static final String SOLR_PAGE_SIZE_DESC = "Number of rows per request to Solr.";

  public static final String SOLR_SORT_SPEC = "solr_sort_spec";
  public static final String SOLR_SORT_SPEC_TITLE = "Sort specification";
  // The default "id asc" meets this rule when the collection's uniqueKey is id, which matches the
  // "id" field SolrFetcher reads from every document; cursor-based paging needs a sort that
  // includes the uniqueKey.
  public static final String SOLR_SORT_SPEC_DESC = "Sort order for the request. The uniqueKey field must be included" +
                                                   " as one of the sorted fields.";

  public static final String SOLR_REQUEST_HANDLER = "solr_request_handler";
  public static final String SOLR_REQUEST_HANDLER_TITLE = "Solr request handler";
  public static final String SOLR_REQUEST_HANDLER_DESC = "The request handler to use for the request to the Solr instance/cluster.";

  public static final String SOLR_QUERY_PARSER = "solr_query_parser";
  public static final String SOLR_QUERY_PARSER_TITLE = "Query parser";
  public static final String SOLR_QUERY_PARSER_DESC = "The query parser to use for the request.";

  // "*:*" matches every document and "*" returns all stored fields.
  public static final String DEFAULT_SOLR_QUERY = "*:*";
  public static final String DEFAULT_SOLR_FIELD_LIST = "*";
  // Kept as a String because it feeds the String defaultValue attribute of the Integer pageSize
  // property.
  public static final String DEFAULT_SOLR_PAGE_SIZE = "100";
  public static final String DEFAULT_SOLR_SORT_SPEC = "id asc";
  public static final String DEFAULT_SOLR_REQUEST_HANDLER = "/select";

  // _version_ is the name of Solr's internal per-document version field.
  public static final String SOURCE_VERSION_FIELD = "_version_";
  public static final String TARGET_VERSION_FIELD = "external_version_s";

  // Holds the charset name, "UTF-8", for APIs that take a name rather than a Charset object.
  public static final String UTF_8 = StandardCharsets.UTF_8.name();

  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private SolrProperties properties;

  // Nothing in this class assigns the field, so it stays null until the framework fills it in.
  @Override
  public SolrProperties getProperties() { return this.properties; }

  // The "Field Mapping" group refers to the literal "initial_mapping", which must match the name
  // declared in SolrCommonProps.getInitialFieldMapping. Renaming one without the other breaks the
  // link. The base URL, ZooKeeper string, collection, query and the two referenced booleans belong
  // to neither group.
  @Annotations.SchemaPropertyGroups({
    @Annotations.SchemaPropertyGroup(label = "Limit Documents",
      properties = {SOLR_FILTER_QUERIES, SOLR_FIELD_LIST, SOLR_PAGE_SIZE, SOLR_SORT_SPEC, SOLR_REQUEST_HANDLER, SOLR_QUERY_PARSER}),
    @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"})
  })
  private static class SolrProperties extends BaseProps {

    // Neither this field nor zkHostString has a default or a length rule, so the schema itself
    // allows both to be left empty.
    @Annotations.SchemaProperty(title = SOLR_BASE_URL_TITLE, name = SOLR_BASE_URL, description = SOLR_BASE_DESC)
    private String solrBaseURL;

    @Annotations.SchemaProperty(title = ZK_HOST_STRING_TITLE, name = ZK_HOST_STRING, description = ZK_HOST_STRING_DESC)
    private String zkHostString;

    // Has no default; per its description, the default core is used when it is unset.
    @Annotations.SchemaProperty(title = SOURCE_COLLECTION_TITLE, name = SOURCE_COLLECTION, description = SOURCE_COLLECTION_DESC)
    private String sourceCollection;

    // The default "*:*" together with minLength 1 means an empty query string is not accepted.
    @Annotations.SchemaProperty(title = SOLR_QUERY_TITLE, name = SOLR_QUERY, description = SOLR_QUERY_DESC, defaultValue = DEFAULT_SOLR_QUERY)
    @Annotations.StringProperty(minLength = 1)
    private String solrQuery;

    // Holds all filter queries as one comma-separated string rather than a list.
    @Annotations.SchemaProperty(title = SOLR_FILTER_QUERIES_TITLE, name = SOLR_FILTER_QUERIES, description = SOLR_FILTER_QUERIES_DESC)
    private String filterQueries;

    @Annotations.SchemaProperty(title = SOLR_FIELD_LIST_TITLE, name = SOLR_FIELD_LIST, description = SOLR_FIELD_LIST_DESC, defaultValue = DEFAULT_SOLR_FIELD_LIST)
    @Annotations.StringProperty(minLength = 1)
    private String fieldsList;

    // IntegerProperty types this setting as an integer even though its default is given as the
    // string "100".
    @Annotations.SchemaProperty(title = SOLR_PAGE_SIZE_TITLE, name = SOLR_PAGE_SIZE, description = SOLR_PAGE_SIZE_DESC, defaultValue = DEFAULT_SOLR_PAGE_SIZE)
    @Annotations.IntegerProperty()
    private Integer pageSize;

    // minLength 1 keeps the sort from being blank, which cursor paging needs; see
    // SOLR_SORT_SPEC_DESC.
    @Annotations.SchemaProperty(title = SOLR_SORT_SPEC_TITLE, name = SOLR_SORT_SPEC, description = SOLR_SORT_SPEC_DESC, defaultValue = DEFAULT_SOLR_SORT_SPEC)
    @Annotations.StringProperty(minLength = 1)
    private String sortSpec;

    @Annotations.SchemaProperty(title = SOLR_REQUEST_HANDLER_TITLE, name = SOLR_REQUEST_HANDLER, description = SOLR_REQUEST_HANDLER_DESC, defaultValue = DEFAULT_SOLR_REQUEST_HANDLER)
    @Annotations.StringProperty(minLength = 1)
    private String requestHandler;

    // Optional, with no default value.
    @Annotations.SchemaProperty(title = SOLR_QUERY_PARSER_TITLE, name = SOLR_QUERY_PARSER, description = SOLR_QUERY_PARSER_DESC)
    private String queryParser;

    // The definitions of this flag and verifyAccess come from BaseCommonProps rather than being
    // declared here.
    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private Boolean commitOnFinish;

    @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
    private Boolean verifyAccess;

    // Its definition is the initial_mapping property built in SolrCommonProps.
    @Annotations.SchemaPropertyRef(clazz = SolrCommonProps.class)
    private FieldMappingConfig initialFieldMapping;
  }
}
