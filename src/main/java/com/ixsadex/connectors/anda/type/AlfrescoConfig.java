/*
 * Describes the Alfresco data source configuration as an annotated class, and
 * AlfrescoAndaType.getSchema hands this class to SchemaGenerator to build the form schema. The
 * class-level annotations set the schema type, title and description, and supply defaults for the
 * category and type description fields. The nested AlfrescoProperties inherits the CMIS fields of
 * CMISBaseProps, adds fields whose definitions are referenced from AndaCommonProps, and arranges
 * properties into labelled groups.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * These constants can appear in annotations because they are compile-time constants; TITLE and
 * DESCRIPTION are also passed to the superclass from the AlfrescoAndaType constructor.
 */
@Annotations.Schema(type = AlfrescoConfig.TYPE, title = AlfrescoConfig.TITLE, description = AlfrescoConfig.DESCRIPTION)
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(field = "category", defaultValue = AlfrescoConfig.CATEGORY),
    @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = AlfrescoConfig.DESCRIPTION)
})
public class AlfrescoConfig extends BaseConfig {

  public static final String TYPE = "alfresco-connector";
  // CMISAndaType passes this category to its superclass, so every CMISAndaType subclass reports
  // Repository regardless of its own config class.
  public static final String CATEGORY = "Repository";
  public static final String DESCRIPTION = "Connector for Alfresco using Content Management Interoperability Services (CMIS).";
  public static final String TITLE = "Alfresco";

  // Fields annotated with SchemaPropertyRef take their schema definition from the referenced class
  // instead of declaring it here.
  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private String parserId;

  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private AlfrescoProperties properties;

  // Narrows the return type to the nested AlfrescoProperties class.
  @Override
  public AlfrescoProperties getProperties() {
    return properties;
  }

  // Group lists use schema names, so the CMIS-derived entries carry the f. prefix (f.maxSizeBytes,
  // f.cmis_session_cache_size) because CMISBaseProps declares them that way. AlfrescoAndaType's
  // getLimitDocumentsProps and getCrawlPerformanceProps list the same properties without the
  // prefix, so a renamed or moved property must be changed in both places. By default,
  // excludeRegexes skips any path containing IMAP Attachments, IMAP Home or Data Dictionary, and
  // \s+ lets any run of whitespace separate the words.
  @Annotations.SchemaPropertyGroups({
      @Annotations.SchemaPropertyGroup(label = "Security Trimming", properties = {"enable_security_trimming"}),
      @Annotations.SchemaPropertyGroup(label = "Link Discovery", properties = {"restrictToTree", "restrictToTreeAllowSubdomains", "restrictToTreeUseHostAndPath", "restrictToTreeIgnoredHostPrefixes"}),
      @Annotations.SchemaPropertyGroup(label = "Limit Documents", properties = {"f.maxSizeBytes", "depth", "maxItems", "includeExtensions", "includeRegexes", "excludeExtensions", "excludeRegexes", "delete", "deleteErrorsAfter"}),
      @Annotations.SchemaPropertyGroup(label = "Crawl Performance", properties = {"f.cmis_session_cache_size", "chunkSize", "fetchThreads", "fetchDelayMS", "fetchDelayMSPerHost", "emitThreads", "failFastOnStartLinkFailure", "retryEmit", "parserRetryCount"}),
      @Annotations.SchemaPropertyGroup(label = "Dedupe", properties = {"dedupe", "dedupeSaveSignature", "dedupeField", "dedupeScript"}),
      @Annotations.SchemaPropertyGroup(label = "Recrawl Rules", properties = {"refreshAll", "refreshStartLinks", "refreshErrors", "refreshOlderThan", "refreshIDPrefixes", "refreshIDRegexes", "refreshScript", "forceRefresh", "forceRefreshClearSignatures"}),
      @Annotations.SchemaPropertyGroup(label = "Crawl History", properties = {"retainOutlinks", "aliasExpiration", "crawlDBType", "commitAfterItems", "indexCrawlDBToSolr", "reevaluateCrawlDBOnStart"}),
      @Annotations.SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"})
  })
  @Annotations.SchemaPropertyOverrides(values = {
      @Annotations.SchemaPropertyOverride(field = "excludeRegexes", defaultValueArray = {".*IMAP\\s+Attachments.*", ".*IMAP\\s+Home.*", ".*Data\\s+Dictionary.*"})
  })
  private static class AlfrescoProperties extends CMISBaseProps {

    // None of these fields holds logic; each one only pulls its schema definition from
    // AndaCommonProps through the reference annotation.
    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private Boolean restrictToTree;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private Boolean restrictToTreeAllowSubdomains;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private List<String> restrictToTreeIgnoredHostPrefixes;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private Boolean restrictToTreeUseHostAndPath;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private Object enableSecurityTrimming;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private List<String> excludeExtensions;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private List<String> excludeRegexes;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private List<String> includeExtensions;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private List<String> includeRegexes;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private Boolean fetchDelayMSPerHost;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private Integer aliasExpiration;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private Boolean retainOutlinks;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private String rewriteLinkScript;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private Boolean diagnosticMode;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private Boolean trackEmbeddedIDs;

    @Annotations.SchemaPropertyRef(clazz=AndaCommonProps.class)
    private Boolean reevaluateCrawlDBOnStart;

  }

}
