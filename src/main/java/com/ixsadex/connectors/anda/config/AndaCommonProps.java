package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * Crawl properties that crawler data source types take into their schemas by reference.
 */
public class AndaCommonProps extends Annotations.SchemaPropertyRefFactory {

  public static SchemaProperty getRestrictToTree() {
    return Annotations.newSchemaProperty("restrictToTree", "Restrict to start-link tree",
        "Only crawl items below the start links.", "true", null, false);
  }

  public static SchemaProperty getIncludeExtensions() {
    return Annotations.newSchemaProperty("includeExtensions", "Included file extensions",
        "When given, only files with one of these extensions are indexed.", null, null, false);
  }

  public static SchemaProperty getExcludeExtensions() {
    return Annotations.newSchemaProperty("excludeExtensions", "Excluded file extensions",
        "Files with one of these extensions are not indexed.", null, null, false);
  }

  public static SchemaProperty getIncludeRegexes() {
    return Annotations.newSchemaProperty("includeRegexes", "Inclusive regexes",
        "When given, only items whose id matches one of these regular expressions are indexed.", null, null, false);
  }

  public static SchemaProperty getExcludeRegexes() {
    return Annotations.newSchemaProperty("excludeRegexes", "Exclusive regexes",
        "Items whose id matches one of these regular expressions are not indexed.", null, null, false);
  }

  public static SchemaProperty getRetainOutlinks() {
    return Annotations.newSchemaProperty("retainOutlinks", "Retain links",
        "Keep the links that each item holds in the crawl database.", "false", null, false, "advanced");
  }

  public static SchemaProperty getRewriteLinkScript() {
    return Annotations.newSchemaProperty("rewriteLinkScript", "Link rewrite script",
        "JavaScript whose value is the link ('link') to follow instead.", null, null, false, "advanced");
  }

  public static SchemaProperty getDiagnosticMode() {
    return Annotations.newSchemaProperty("diagnosticMode", "Diagnostic mode",
        "Log why links are left out and items refreshed.", "false", null, false, "advanced");
  }
}
