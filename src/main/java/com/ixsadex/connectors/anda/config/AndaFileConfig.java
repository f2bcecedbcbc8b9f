/*
 * Declares the schema of the local file system data source. The class annotations give its type,
 * title and description, and set the defaults of category and type_description. The nested
 * Properties class holds the crawl settings and lays them out in labelled groups. Shared fields
 * and Properties fields point through SchemaPropertyRef at property definitions held in other
 * classes.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * Schema of the local file system data source.
 */
@Schema(type = AndaFileConfig.TYPE, title = AndaFileConfig.TITLE, description = AndaFileConfig.DESCRIPTION)
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(field = "category", defaultValue = AndaFileConfig.CATEGORY),
    @SchemaPropertyOverride(field = "type_description", defaultValue = AndaFileConfig.DESCRIPTION)
})
public class AndaFileConfig extends BaseConfig {

  // TYPE, TITLE, DESCRIPTION and CATEGORY are compile-time constants so that the annotations above
  // can use them. DESCRIPTION serves both as the schema description and as the type_description
  // default.
  public static final String TYPE = "file-connector";
  public static final String TITLE = "Local Filesystem";
  public static final String DESCRIPTION = "Connector for filesystems locally mounted to the server.";
  public static final String CATEGORY = "Filesystem";

  // Takes its definition by reference from CommonSchemaPropertyMetadata, as properties below does.
  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private String parserId;

  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private Properties properties;

  // Returns the nested Properties object with the type's crawl settings; it stays null until the
  // field is assigned.
  @Override
  public Properties getProperties() {
    return properties;
  }

  // Each group lists schema property names, not field names. That is why the size limits appear as
  // "f.maxSizeBytes" and "f.minSizeBytes", the names AndaFsProps gives them, and why a group may
  // list properties declared in the superclasses.
  @SchemaPropertyGroups({
      @SchemaPropertyGroup(label = "Limit Documents", properties = {"restrictToTree", "depth", "maxItems",
          "f.maxSizeBytes", "f.minSizeBytes", "includeExtensions", "includeRegexes", "excludeExtensions",
          "excludeRegexes", "f.addFileMetadata"}),
      @SchemaPropertyGroup(label = "Crawl Performance", properties = {"chunkSize", "fetchThreads", "emitThreads"}),
      @SchemaPropertyGroup(label = "Recrawl Rules", properties = {"delete", "deleteErrorsAfter", "refreshAll",
          "refreshStartLinks", "refreshErrors", "refreshOlderThan", "refreshIDPrefixes", "refreshIDRegexes",
          "refreshScript"}),
      @SchemaPropertyGroup(label = "Crawl History", properties = {"retainOutlinks", "crawlDBType", "commitAfterItems"}),
      @SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"})
  })
  private static class Properties extends AndaFsProps {
    // These fields declare no schema details of their own; each takes its definition by reference
    // from AndaCommonProps.
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTree;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> includeExtensions;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> excludeExtensions;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> includeRegexes;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> excludeRegexes;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean retainOutlinks;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private String rewriteLinkScript;
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean diagnosticMode;
  }
}
