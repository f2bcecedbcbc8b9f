/*
 * Supplies, through static factory methods, SchemaProperty definitions that data source schemas
 * take in by reference. Each call builds a new property from a schema name, a title, a
 * description, and a fourth argument holding 'true', 'false' or null, followed by two arguments
 * that every method passes as null and false. Some methods also pass a trailing "advanced", and
 * the rest use the shorter overload.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * Crawl properties that crawler data source types take into their schemas by reference.
 */
public class AndaCommonProps extends Annotations.SchemaPropertyRefFactory {

  public static SchemaProperty getRestrictToTree() {
    // This is the only restrictToTree setting given "true" rather than "false"; by their
    // descriptions, the three restrictToTree variants below only act together with it.
    return Annotations.newSchemaProperty("restrictToTree", "Restrict to start-link tree",
        "Only crawl items below the start links.", "true", null, false);
  }

  public static SchemaProperty getIncludeExtensions() {
    // Both extension lists and both regex lists take null where the flags take 'true' or 'false',
    // so they start unset.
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

  /**
   * This script and refreshScript in AndaBaseProps are both JavaScript given one named variable:
   * 'link' here, 'item' there.
   */
  public static SchemaProperty getRewriteLinkScript() {
    return Annotations.newSchemaProperty("rewriteLinkScript", "Link rewrite script",
        "JavaScript whose value is the link ('link') to follow instead.", null, null, false, "advanced");
  }

  public static SchemaProperty getDiagnosticMode() {
    return Annotations.newSchemaProperty("diagnosticMode", "Diagnostic mode",
        "Log why links are left out and items refreshed.", "false", null, false, "advanced");
  }

  /**
   * Example: with the start host 'docs.host', a link to 'a.docs.host' is followed only when this
   * is on.
   */
  public static SchemaProperty getRestrictToTreeAllowSubdomains() {
    return Annotations.newSchemaProperty("restrictToTreeAllowSubdomains", "Restrict to tree: allow subdomains",
        "With restrictToTree, also follow links to subdomains of the start links' hosts.", "false", null, false,
        "advanced");
  }

  /**
   * Example: with the start link 'host/a/' and this on, 'host/a/b' is kept but 'host/c' is not.
   */
  public static SchemaProperty getRestrictToTreeUseHostAndPath() {
    return Annotations.newSchemaProperty("restrictToTreeUseHostAndPath", "Restrict to tree: use host and path",
        "With restrictToTree, follow only links below the start links' paths, not only on their hosts.", "false",
        null, false, "advanced");
  }

  public static SchemaProperty getRestrictToTreeIgnoredHostPrefixes() {
    return Annotations.newSchemaProperty("restrictToTreeIgnoredHostPrefixes", "Restrict to tree: ignored host prefixes",
        "Host prefixes (such as 'www.') that do not make a host another one for restrictToTree.", null, null, false,
        "advanced");
  }

  /**
   * Counted in crawls, not in time.
   */
  public static SchemaProperty getAliasExpiration() {
    return Annotations.newSchemaProperty("aliasExpiration", "Alias expiration",
        "The number of crawls after which an alias (an item known under another id) expires.", null, null, false,
        "advanced");
  }

  /**
   * Its name is the key of the map whose schema GoogleDriveSecurityTrimmingProps declares; it is
   * given null where other methods give a default.
   */
  public static SchemaProperty getEnableSecurityTrimming() {
    return Annotations.newSchemaProperty("enable_security_trimming", "Enable security trimming",
        "Settings of the security filters of the data source's documents.", null, null, false);
  }

  /**
   * This and the next incremental mode are separate flags, both given "false", and their
   * snake-case names differ from their method names.
   */
  public static SchemaProperty getEnabledBatchIncrementalCrawling() {
    return Annotations.newSchemaProperty("batch_incremental_crawling", "Batch incremental crawling",
        "Refresh only the items that the last job did not reach.", "false", null, false, "advanced");
  }

  public static SchemaProperty getEnabledSitemapIncrementalCrawling() {
    return Annotations.newSchemaProperty("sitemap_incremental_crawling", "Sitemap incremental crawling",
        "Fetch again only the site maps, and the links they list that changed since the last job.", "false", null,
        false, "advanced");
  }

  public static SchemaProperty getFetchDelayMSPerHost() {
    return Annotations.newSchemaProperty("fetchDelayMSPerHost", "Fetch delay per host",
        "Apply the fetch delay to each host, not to the whole crawl.", "false", null, false, "advanced");
  }

  /**
   * The name keeps the "f." prefix and puts its words in a different order from the method's name.
   */
  public static SchemaProperty getIndexDiscardedItems() {
    return Annotations.newSchemaProperty("f.index_items_discarded", "Index discarded items",
        "Index the items that the crawl discards (such as too large ones), with their metadata.", "false", null,
        false, "advanced");
  }

  public static SchemaProperty getReevaluateCrawlDBOnStart() {
    return Annotations.newSchemaProperty("reevaluateCrawlDBOnStart", "Re-evaluate the crawl database on start",
        "Check the known items against the current link rules when a job starts.", "false", null, false, "advanced");
  }

  /**
   * Of the advanced properties here, this is the only one given "true".
   */
  public static SchemaProperty getTrackEmbeddedIDs() {
    return Annotations.newSchemaProperty("trackEmbeddedIDs", "Track embedded ids",
        "Keep the ids of the items found inside containers, so that those gone are deleted.", "true", null, false,
        "advanced");
  }
}
