package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.anda.config.supplier.FieldMappingsAndaDefaultSupplier;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.PropertyException;
import crawler.control.impl.local.LocalCrawlController;
import crawler.fetch.Fetcher;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*  This abstract class contains connector dependent logic.
 *
 * NOTE: don't add any connector-specific configuration properties to this class
 *       but only to the subclasses.
 */
public abstract class AndaType extends DataSourceType {

  public static final String FETCHER_PREFIX = "f.";
  public static final String FS_PREFIX = "fs.";
  public static final String FETCHER_FS_PREFIX = FETCHER_PREFIX + FS_PREFIX;

  public static final String CRAWLDB_TYPE_PROP = "crawlDBType";
  public static final String INDEX_CRAWLDB_TO_SOLR_PROP = "indexCrawlDBToSolr";

  public static final String GLOBAL_DEDUPE_GROUP = "Dedupe";
  public static final String GLOBAL_RECRAWL_RULES_GROUP = "Recrawl Rules";

  protected static final Logger LOG = LoggerFactory.getLogger(AndaType.class);

  private Map<String, Object> globalStaticProperties;
  private Map<String, String[]> fetcherPropertyGroups;
  private Map<String, Object> fetcherStaticProperties;
  private Map<String, String[]> allGroups;
  private List<String> globalMainProperties;
  private List<String> otherProperties;
  private List<String> fetcherProperties;

  protected AndaType(String category, String typeDescription, String title) {
    super(category, typeDescription, title);
    // Runs from the constructor, so subclass overrides called from here see their own fields still
    // unset; overrides must return constants rather than read subclass state.
    addExtraProperties();
  }

  /**
   * @return The name of the Java class that implements Anda's CrawlController class. The<br />
   *         default is the local controller implementation: <code>LocalCrawlController</code>.
   */
  public String getCrawlControllerClassName() {
    return LocalCrawlController.class.getName();
  }

  /**
   * This method determines if Security Trimming feature will be enabled for the current data
   * source type.
   */
  protected boolean enableSecurityTrimming() {
    return false;
  }

  /**
   * This is a required value that must be implemented by subclasses. It represents the fetcher
   * class name for the connector.
   *
   * @return the fetcher class for the connector. Example:
   *         <code>return LocalFileFetcher.class;</code>
   */
  public abstract Class<? extends Fetcher> getFetcherClass();

  /**
   * @return Fetcher-specific property names (including groups). Example:
   * <code>return LocalFileFetcherProperties.PROPERTIES.keySet().toArray(new String[0]);</code><br/>
   * <br/>
   * Note: Because we append f. to each property, the property name can never contain a period/dot.
   */
  public String[] getFetcherProperties() {
    return new String[0];
  }

  /**
   * Note: we treat all FS properties as fetcher properties
   *
   * @return Filesystem-specific property names (including groups) that must also include a
   *         fetcher-prefix of <code>"f.fs."</code><br />
   */
  protected String[] getFSProperties() {
    return new String[0];
  }

  /**
   * @return A "fixed" set of properties that the connector must set.
   */
  public Map<String, Object> getGlobalStaticProperties() {
    return Collections.emptyMap();
  }

  /**
   * @return Fetcher-specific property groups that must also include property-specific prefixes.
   *         Example:
   *
   * <code>
   *   return new HashMap<String, String[]>() {
   *   {
   *     put("Blob Account", new String[]{"accountName", "accountSecret"});
   *   }
   * </code>
   */
  public Map<String, String[]> getFetcherPropertyGroups() {
    return Collections.emptyMap();
  }

  /**
   * @return A "fixed" set of properties that the connector must set for each fetcher.
   */
  public Map<String, Object> getFetcherStaticProperties() {
    return Collections.emptyMap();
  }

  /**
   * @return Connector-specific property names that do not have a non-null default and must be
   *         presented in the main panel of each data-source<br />
   *         Example: <code>return Collections.singletonList("query");</code>
   */
  protected List<String> getGlobalMainProperties() {
    return new ArrayList<String>() {

      {
        add("startLinks");
      }
    };
  }

  /**
   * Returns a collection of prefixed-properties. It's computed as follows:
   *
   * <pre>
   * 1. add all property-group properties
   * 2. add extra fetcher-properties (prefix each with <code>"f."</code>)
   * 3. add extra fetcher property-group properties (prefix each with <code>"f."</code>)
   * 4. add extra global-main properties
   * 5. add extra global "other" properties
   * </pre>
   */
  public final Collection<String> getAndaPropertyNames() {
    // Fails fast if a subclass returned null from any provider, before the loops below would hit a
    // null map or list.
    ensureNonNullReturnValues();

    final Collection<String> properties = new ArrayList<>();
    // allGroups already holds the fetcher property groups merged in by addExtraProperties, so
    // those names appear here unprefixed and again below with "f.".
    for (Map.Entry<String, String[]> groups : allGroups.entrySet()) {
      for (String p : groups.getValue()) {
        properties.add(p);
      }
    }

    // add fetcher properties
    for (String fetcherProperty : fetcherProperties) {
      // A fetcher property "delay" becomes "f.delay"; a dot in the name would make it look like a
      // further prefix such as "f.fs.".
      properties.add(FETCHER_PREFIX + fetcherProperty);
    }
    // add all fetch-groups
    for (Map.Entry<String, String[]> fetcherGroup : fetcherPropertyGroups.entrySet()) {
      String[] fetcherProperties = fetcherGroup.getValue();
      for (String property : fetcherProperties) {
        properties.add(FETCHER_PREFIX + property);
      }
    }

    // add main connector properties
    for (String property : globalMainProperties) {
      properties.add(property);
    }

    // add other connector properties
    for (String property : otherProperties) {
      properties.add(property);
    }
    // Duplicates are kept; callers that need unique names put the result into a set.
    return properties;
  }

  /**
   * @return a basic field-mapping that could be used for the initial field-mapping stage
   */
  public FieldMappingConfig getInitialFieldMapping() {
    ensureNonNullReturnValues();
    return new FieldMappingsAndaDefaultSupplier().getInitialFieldMapping();
  }

  /**
   * @return General Anda properties that determine how a crawl controller discovers new links to
   * crawl.
   */
  protected String[] getLinkDiscoveryProps() {
    return new String[] {"restrictToTreeAllowSubdomains", "restrictToTreeUseHostAndPath",
        "restrictToTreeIgnoredHostPrefixes"};
  }

  /**
   * @return General Anda properties that determine how many documents a crawl emits
   */
  protected String[] getLimitDocumentsProps() {
    return new String[] {"restrictToTree", "depth", "maxItems", "includeExtensions",
        "includeRegexes", "excludeExtensions", "excludeRegexes", "delete", "deleteErrorsAfter"};
  }

  /**
   * @return General Anda properties that control the crawl's performance<br />
   * <br />
   * NOTE: Before adding a new parameter to the Common groups ensure that all connectors<br />
   * actually use the new parameter like they claim they do
   */
  protected String[] getCrawlPerformanceProps() {
    return new String[] {"chunkSize", "fetchThreads", "fetchDelayMS", "fetchDelayMSPerHost",
        "emitThreads", "retryEmit", "failFastOnStartLinkFailure", "parserRetryCount"};
  }

  /**
   * @return General Anda properties that determine deduplication strategies of a crawl.
   */
  protected String[] getDedupeProps() {
    return new String[] {"dedupe", "dedupeSaveSignature", "dedupeField", "dedupeScript"};
  }

  /**
   * @return General Anda properties that determine refresh strategies of a crawl.
   */
  protected String[] getRecrawlRulesProps() {
    return new String[] {"refreshAll", "refreshStartLinks", "refreshErrors", "refreshOlderThan",
        "refreshIDPrefixes", "refreshIDRegexes", "refreshScript", "forceRefresh",
        "forceRefreshClearSignatures"};
  }

  /**
   * @return General properties that tracks the crawl's history
   */
  protected String[] getCrawlHistoryProps() {
    return new String[] {"retainOutlinks", "aliasExpiration", CRAWLDB_TYPE_PROP, "commitAfterItems",
        INDEX_CRAWLDB_TO_SOLR_PROP, "reevaluateCrawlDBOnStart"
    };
  }

  /**
   * @return General properties that control security-trimming.
   */
  protected String[] getSecurityTrimmingProps() {
    return new String[] {"enable_security_trimming"};
  }

  /**
   * @return Other properties
   */
  protected List<String> getOtherProperties() {
    return new ArrayList<String>() {

      {
        add("rewriteLinkScript");
        add("diagnosticMode");
        add("legalURISchemes");
        add("trackEmbeddedIDs");
      }
    };
  }

  /**
   * Initializes non-null data members using the current Type instance.
   *
   * @throws PropertyException thrown for any obvious property-error
   */
  protected void initConfiguration() throws PropertyException {
    // A LinkedHashMap keeps the groups in the order they are put, so the listing order follows
    // this sequence.
    allGroups = new LinkedHashMap<String, String[]>() {

      {
        put("Link Discovery", getLinkDiscoveryProps());
        put("Limit Documents", getLimitDocumentsProps());
        put("Crawl Performance", getCrawlPerformanceProps());
        put("Dedupe", getDedupeProps());
        put("Recrawl Rules", getRecrawlRulesProps());
        put("Crawl History", getCrawlHistoryProps());
      }
    };

    if (enableSecurityTrimming()) {
      allGroups.put("Security Trimming", getSecurityTrimmingProps());
    }

    // Each provider result is stored without copying; ensureNonNullReturnValues checks these
    // fields for null.
    globalStaticProperties = getGlobalStaticProperties();
    // Arrays.asList throws NullPointerException if getFetcherProperties returns null, before the
    // null check can report it.
    fetcherProperties = Arrays.asList(getFetcherProperties());
    fetcherPropertyGroups = getFetcherPropertyGroups();
    fetcherStaticProperties = getFetcherStaticProperties();
    globalMainProperties = getGlobalMainProperties();
    otherProperties = getOtherProperties();
  }

  protected final void addConnectorSpecificSchema() {
    // do nothing
  }

  /**
   * Accepts anything java.net.URI can parse, or failing that, a path that exists on the local
   * filesystem. On failure an error is recorded and an empty string is returned in place of the
   * link.
   */
  protected String validateStartLink(String startLink, List<ValidationError> errors) {
    try {
      new URI(startLink);
    } catch (URISyntaxException e) {
      if (!new File(startLink).exists()) {
        errors.add(new ValidationError("startLinks", startLink, String
                .format("Invalid StartLink: '%s'. Must be a valid URL or a file.", startLink),
            e));
        return "";
      }
    }
    return startLink;
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<ValidationError> validate(DataSource ds) {
    // Schema-level errors stop validation before start links or the crawl configuration are
    // examined.
    final List<ValidationError> errors = super.validate(ds);
    if (!errors.isEmpty()) {
      return errors;
    }

    List<String> startLinks = (List<String>) ds.getProperty("startLinks");
    if (startLinks != null) {
      // Null entries are dropped and whitespace is trimmed; the errors list is filled as a side
      // effect of the mapping.
      List<String> cleanStartLinks =
          startLinks.stream().filter(startLink -> startLink != null).map(String::trim)
              .map(startLink -> validateStartLink(startLink, errors)).collect(Collectors.toList());
      // Any bad link stops validation, and the data source keeps its untrimmed links.
      if (!errors.isEmpty()) {
        return errors;
      }
      // Only written back when non-empty, so an empty or all-null list leaves the stored property
      // unchanged.
      if (!cleanStartLinks.isEmpty()) {
        ds.setProperty("startLinks", cleanStartLinks);
      }
    }
    try {
      AndaUtils.initConfig(ds, this).validateAllConfig();
    } catch (CrawlConfigException configException) {
      // The crawl config reports errors under unprefixed names; copying into a TreeMap lets the
      // loop rename keys and gives sorted reporting.
      final Map<String, String> errorMap =
          new TreeMap<String, String>(configException.getPropertyToMessageMap());
      final Map<String, String> prefixedErrorMap = new HashMap<String, String>();
      // fix-up prefixed property names
      Iterator<Map.Entry<String, String>> itr = errorMap.entrySet().iterator();
      while (itr.hasNext()) {
        final Map.Entry<String, String> e = itr.next();
        final String property = e.getKey();
        final String error = e.getValue();
        // An unprefixed key missing from the data source is renamed to the "f." form, or else the
        // "f.fs." form, whichever the data source holds; "f." is tried first.
        if (!ds.getProperties().containsKey(property)) {
          if (ds.getProperties().containsKey(FETCHER_PREFIX + property)) {
            prefixedErrorMap.put(FETCHER_PREFIX + property, error);
            itr.remove();
          } else if (ds.getProperties().containsKey(FETCHER_FS_PREFIX + property)) {
            prefixedErrorMap.put(FETCHER_FS_PREFIX + property, error);
            itr.remove();
          }
        }
      }
      // Renamed entries are collected separately and added after iteration so the map is not
      // changed while the iterator is walking it.
      errorMap.putAll(prefixedErrorMap);

      for (Map.Entry<String, String> errorEntry : errorMap.entrySet()) {
        final String property = errorEntry.getKey();
        // Errors on these two names are dropped on purpose and never reach the caller.
        if (property.equals("directory") || property.equals(FETCHER_PREFIX + "credentialsFile")) {
          // errors for these properties are not reported
        } else {
          final Object value = ds.getProperty(property);
          final String error = errorEntry.getValue();
          // The exception cause is attached to every reported error when present.
          if (null != configException.getCause()) {
            errors.add(new ValidationError(property, value, error, configException.getCause()));
            LOG.debug("Validation error: {} - {}", error, configException.getCause());
            LOG.info("Validation error: {}", error);
          } else {
            errors.add(new ValidationError(property, value, error));
          }
        }
      }
    } catch (ComponentInitException initException) {
      // Initialization failures become one error under the pseudo-property "validation" rather
      // than per-property errors.
      errors.add(
          new ValidationError("validation", "", "Configuration initialization error", initException));
      LOG.info("Configuration initialization error {}", initException.getMessage());
      LOG.debug("Configuration initialization error {}", initException);
    }
    return errors;
  }

  public DataSource suggestDSConfig(final String input, final String dataSourceType) {
    // The data source id is the type name with "lucid." in front, e.g. "lucid.web" for type "web".
    final DataSource dataSource = new DataSource(dataSourceType, "lucid." + dataSourceType, getSchema());
    final List<String> urls;

    // The whole input is one start link; it is not split.
    urls = Arrays.asList(input);

    dataSource.setProperty("startLinks", urls);

    return dataSource;
  }

  /**
   * Adds some extra configuration properties for common/global/fetcher groups/properties.
   */
  private void addExtraProperties() {
    try {
      initConfiguration();
      ensureNonNullReturnValues();
      // Fetcher groups are merged after initConfiguration so allGroups has both common and fetcher
      // groups; a fetcher group with a common group's name replaces it.
      allGroups.putAll(fetcherPropertyGroups);
    } catch (PropertyException e) {
      throw new RuntimeException("Failed to retrieve configuration properties or property defaults",
          e);
    }
  }

  private void ensureNonNullReturnValues() {
    // getFetcherClass is abstract, so this catches subclasses that return null instead of a class.
    if (null == getFetcherClass()) {
      throw new RuntimeException("Null fetcher class");
    }

    if (null == fetcherProperties) {
      throw new RuntimeException("Null fetcher properties");
    }

    if (null == globalStaticProperties) {
      throw new RuntimeException("Null global static-properties");
    }

    if (null == fetcherPropertyGroups) {
      throw new RuntimeException("Null fetcher property-groups");
    }

    if (null == fetcherStaticProperties) {
      throw new RuntimeException("Null fetcher static-properties");
    }
  }

  public enum CrawlDBType {
    ON_DISK("on-disk"),
    IN_MEMORY("in-memory");

    private final String type;

    CrawlDBType(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }
  }
}
