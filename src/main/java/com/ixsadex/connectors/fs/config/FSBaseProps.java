/*
 * Declares the base configuration schema for file-system data sources. Each annotated private
 * field becomes a schema property whose name, title, description and default come from the
 * constants above it, with range or pattern limits from the type annotations. Defaults are given
 * either as literal strings or through supplier classes. The initial field mapping is defined by
 * reference to FSCommonProps rather than by annotations on this class.
 */
package com.ixsadex.connectors.fs.config;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.supplier.MaxBytesDefaultValueSupplier;
import com.ixsadex.connectors.config.supplier.MaxDocsDefaultValueSupplier;
import com.ixsadex.connectors.fs.config.supplier.IndexDirectoriesDefaultValueSupplier;
import com.ixsadex.connectors.fs.config.supplier.MaxThreadsDefaultValueSupplier;

public class FSBaseProps extends BaseProps
{
  /**
   * These titles and descriptions are the text fed into the annotations below; the *_DEFAULT
   * values are strings because annotation defaults are written as text.
   */
  public static final String START_LINK_TITLE = "Start link";
  public static final String START_LINK_DESCRIPTION = "A starting URI for this datasource. The URI must be fully-qualified, and include the protocol, host, port and path, as appropriate.";
  public static final String MAX_DOCS_TITLE = "Max items";
  public static final String MAX_DOCS_DESCRIPTION = "Maximum number of documents to fetch. The default (-1) means no limit.";
  public static final String MAX_BYTES_TITLE = "Maximum file size (bytes)";
  public static final String MAX_BYTES_DESCRIPTION = "Maximum size (in bytes) of documents to fetch or -1 for unlimited file size.";
  public static final String INDEX_DIRECTORIES_TITLE = "Index directories";
  public static final String INDEX_DIRECTORIES_DESCRIPTION = "Set to true to add directories to the index as documents. If set to false, directories will not be added to the index, but they will still be traversed for documents.";
  public static final String INDEX_DIRECTORIES_DEFAULT = "false";
  public static final String MAX_THREADS_TITLE = "Fetch threads";
  public static final String MAX_THREADS_DESCRIPTION = "The maximum number of threads to use for fetching data. Note: Each thread will create a new connection to the repository, which may make overall throughput faster, but this also requires more system resources, including CPU and memory.";
  public static final String MAX_THREADS_DEFAULT = "1";
  public static final String ADD_FAILED_DOCS_TITLE = "Add failed documents";
  public static final String ADD_FAILED_DOCS_DESCRIPTION = "Set to true to add documents even if they partially fail processing. Failed documents will be added with as much metadata as available, but may not include all expected fields.";
  public static final String ADD_FAILED_DOCS_DEFAULT = "false";
  /**
   * CRAWL_ITEM_TIMEOUT and MAXIMUM_CONNECTIONS are public property keys, so other code can look
   * these settings up by the same names the schema uses.
   */
  public static final String CRAWL_ITEM_TIMEOUT = "crawl_item_timeout";
  public static final String CRAWL_ITEM_TIMEOUT_TITLE = "Fetch timeout";
  public static final String CRAWL_ITEM_TIMEOUT_DESCRIPTION = "Time in milliseconds to fetch any individual document.";
  public static final String CRAWL_ITEM_DEFAULT = "600000";
  public static final String MAXIMUM_CONNECTIONS = "maximum_connections";
  public static final String MAXIMUM_CONNECTIONS_TITLE = "Maximum fetch connections";
  public static final String MAXIMUM_CONNECTIONS_DESCRIPTION = "Maximum number of concurrent connections to the filesystem. A large number of documents could cause a large number of simultaneous connections to the repository and lead to errors or degraded performance. In some cases, reducing this number may help performance issues.";
  public static final String MAXIMUM_CONNECTIONS_DEFAULT = "1000";

  /**
   * Required, and the pattern demands at least one colon, so 'file:/data' passes but a bare
   * '/data' or an empty string fails.
   */
  @SchemaProperty(name = "url", title = START_LINK_TITLE, description = START_LINK_DESCRIPTION, required = true)
  @StringProperty(minLength = 1, pattern = ".*:.*")
  private String startLink;

  /**
   * The minimum of -1 is inclusive, so -1 and anything from 0 up are accepted while -2 is
   * rejected; the default comes from a supplier, not a literal.
   */
  @SchemaProperty(name = "max_docs", title = MAX_DOCS_TITLE, description = MAX_DOCS_DESCRIPTION, defaultValueSupplier = MaxDocsDefaultValueSupplier.class)
  @IntegerProperty(minimum = -1, exclusiveMinimum = false)
  private int maxDocs;

  /**
   * Being an int, the largest limit this can hold is 2147483647 bytes, about 2 GiB; -1 is accepted
   * as the lower bound.
   */
  @SchemaProperty(name = "max_bytes", title = MAX_BYTES_TITLE, description = MAX_BYTES_DESCRIPTION, defaultValueSupplier = MaxBytesDefaultValueSupplier.class)
  @IntegerProperty(minimum = -1, exclusiveMinimum = false)
  private int maxBytes;

  /**
   * The default comes from IndexDirectoriesDefaultValueSupplier.
   */
  @SchemaProperty(name = "index_directories", title = INDEX_DIRECTORIES_TITLE, description = INDEX_DIRECTORIES_DESCRIPTION, defaultValueSupplier = IndexDirectoriesDefaultValueSupplier.class)
  @BooleanProperty
  private boolean indexDirectories;

  /**
   * Unlike maxDocs and maxBytes, no minimum is declared on this integer, and its default comes
   * from a supplier class.
   */
  @SchemaProperty(name = "max_threads", title = MAX_THREADS_TITLE, description = MAX_THREADS_DESCRIPTION, defaultValueSupplier = MaxThreadsDefaultValueSupplier.class, hints = {"advanced"})
  @IntegerProperty
  private int maxThreads;

  /**
   * Declared as a Boolean object rather than a primitive, so it can be null when no value is
   * bound, unlike indexDirectories.
   */
  @SchemaProperty(name = "add_failed_docs", title = ADD_FAILED_DOCS_TITLE, description = ADD_FAILED_DOCS_DESCRIPTION, defaultValue = ADD_FAILED_DOCS_DEFAULT, hints = {"advanced"})
  @BooleanProperty
  private Boolean addFailedDocs;

  /**
   * Because exclusiveMinimum is true, 0 is rejected and the smallest accepted timeout is 1 ms; the
   * default of 600000 ms is ten minutes.
   */
  @SchemaProperty(name = CRAWL_ITEM_TIMEOUT, title = CRAWL_ITEM_TIMEOUT_TITLE, description = CRAWL_ITEM_TIMEOUT_DESCRIPTION, defaultValue = CRAWL_ITEM_DEFAULT, hints = {"advanced"})
  @IntegerProperty(minimum = 0, exclusiveMinimum = true)
  private int crawlItemTimeout;

  /**
   * No bounds are declared, and the default of 1000 is given as the string literal
   * MAXIMUM_CONNECTIONS_DEFAULT.
   */
  @SchemaProperty(name = MAXIMUM_CONNECTIONS, title = MAXIMUM_CONNECTIONS_TITLE, description = MAXIMUM_CONNECTIONS_DESCRIPTION, defaultValue = MAXIMUM_CONNECTIONS_DEFAULT, hints = {"advanced"})
  @IntegerProperty
  private int maximumConnections;

  /**
   * The definition of this property comes from FSCommonProps through the reference annotation, not
   * from annotations on this field.
   */
  @SchemaPropertyRef(clazz = FSCommonProps.class)
  private FieldMappingConfig initialFieldMapping;

}
