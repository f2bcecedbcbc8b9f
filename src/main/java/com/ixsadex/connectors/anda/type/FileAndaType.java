/*
 * Defines a local-filesystem connector type on top of FSAndaType. It binds the LocalFS filesystem
 * class, derives its configuration schema from AndaFileConfig, and supplies fixed defaults and
 * property groupings for crawling. It also decides whether an input string looks like a file
 * source.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.anda.config.AndaFileConfig;
import com.ixsadex.connectors.suggester.Suggester;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.LocalFS;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileAndaType extends FSAndaType {

  public FileAndaType() {
    super("Filesystem", "Connector for filesystems locally mounted to the Fusion server.", "Local Filesystem");
  }

  public Class<? extends FS> getFSClass() {
    return LocalFS.class;
  }

  /**
   * Each call builds a fresh anonymous HashMap subclass, so a caller that edits the result does
   * not affect later calls; HashMap allows the null stored for restrictToTreeIgnoredHostPrefixes.
   */
  public Map<String, Object> getGlobalStaticProperties() {
    return new HashMap<String, Object>() {{
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("legalURISchemes", new String[]{"*"});
      put("fetchDelayMSPerHost", false);
      put("reevaluateCrawlDBOnStart", false);
    }};
  }

  protected String[] getLimitDocumentsProps() {
    return new String[]{"restrictToTree", "depth", "maxSizeBytes", "minSizeBytes", "maxItems", "includeExtensions",
        "includeRegexes", "excludeExtensions", "excludeRegexes", "addFileMetadata"};
  }

  protected String[] getRecrawlRulesProps() {
    return new String[]{"delete", "deleteErrorsAfter", "refreshAll", "refreshStartLinks", "refreshErrors",
        "refreshOlderThan", "refreshIDPrefixes", "refreshIDRegexes", "refreshScript", "forceRefresh"};
  }

  public ObjectType getSchema() {
    return SchemaGenerator.processObject(AndaFileConfig.class);
  }

  /**
   * The decision rests entirely on the FILE predicate of Suggester's data source checker, so any
   * change to that predicate changes which inputs this type claims.
   */
  public boolean canHandleInput(String in) {
    return Suggester.DataSourceSuggestionChecker.FILE.test(in);
  }

  @Override
  protected String validateStartLink(String startLink, List<ValidationError> errors) {
    // An existing local path is accepted as-is; anything else goes through the generic validation
    if (new File(startLink).exists()) {
      return startLink;
    } else {
      // The existence check uses the filesystem of the JVM running this code, so the same link can
      // be accepted unchanged on one host and fall through to the parent's rules on another.
      return super.validateStartLink(startLink, errors);
    }
  }
}
