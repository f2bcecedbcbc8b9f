/*
 * Declares, as a schema model, the rules that decide which previously crawled items are deleted or
 * fetched again: flags, thresholds, ID filters and a script. Every getter carries the advanced
 * hint alongside a v1LegacyId hint. V2ConfigToV1Config reads only the v1LegacyId hint and copies
 * each non-null value into a legacy property map under that key. The getters are independent here,
 * and nothing in this interface enforces interplay such as signatures being cleared only with a
 * forced recrawl.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

public interface RecrawlRulesConfig extends Model {
  /**
   * delete and delete404 are the only Boolean getters in this interface with a declared default,
   * true; the rest declare none.
   */
  @SchemaAnnotations.Property(
      title = "Delete dead URIs",
      description =
          "Set to true to remove documents from the index when they can no longer "
              + "be accessed as unique documents.",
      order = 1,
      hints = {"v1LegacyId:delete", "advanced"})
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  Boolean delete();

  /**
   * deleteErrorsAfter and refreshOlderThan both declare -1 as their schema default. As boxed
   * Integers they can return null, which the legacy copy skips.
   */
  @SchemaAnnotations.Property(
      title = "Fetch failure allowance",
      description =
          "Number of times a website can error out, for example with a 500 "
              + "error or a connection timeout, before a document is removed from the "
              + "index. The default of -1 means such documents are never removed. Note that "
              + "pages that return a 404 status code can be configured to be removed "
              + "immediately regardless of this setting.",
      order = 2,
      hints = {"v1LegacyId:deleteErrorsAfter", "advanced"})
  @SchemaAnnotations.NumberSchema(defaultValue = -1)
  Integer deleteErrorsAfter();

  @SchemaAnnotations.Property(
      title = "Recrawl all items",
      description = "Set to true to always recrawl all items found in the crawldb.",
      order = 3,
      hints = {"v1LegacyId:refreshAll", "advanced"})
  @SchemaAnnotations.BooleanSchema
  Boolean refreshAll();

  @SchemaAnnotations.Property(
      title = "Recrawl start links",
      description = "Set to true to recrawl items specified in the list of start links.",
      order = 4,
      hints = {"v1LegacyId:refreshStartLinks", "advanced"})
  @SchemaAnnotations.BooleanSchema
  Boolean refreshStartLinks();

  @SchemaAnnotations.Property(
      title = "Recrawl errors",
      description = "Set to true to recrawl items that failed during the last crawl.",
      order = 5,
      hints = {"v1LegacyId:refreshErrors", "advanced"})
  @SchemaAnnotations.BooleanSchema
  Boolean refreshErrors();

  @SchemaAnnotations.Property(
      title = "Recrawl age",
      description =
          "Number of seconds to recrawl items whose last fetched date is "
              + "longer ago than this value.",
      order = 6,
      hints = {"v1LegacyId:refreshOlderThan", "advanced"})
  @SchemaAnnotations.NumberSchema(defaultValue = -1)
  Integer refreshOlderThan();

  /**
   * The ID prefix and regex lists are copied under keys identical to their getter names. An empty
   * list is non-null and is still copied.
   */
  @SchemaAnnotations.Property(
      title = "Recrawl ID prefixes",
      description = "A prefix to recrawl all items whose IDs begin with this value.",
      order = 7,
      hints = {"v1LegacyId:refreshIDPrefixes", "advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  List<String> refreshIDPrefixes();

  @SchemaAnnotations.Property(
      title = "Recrawl ID regexes",
      description = "A regular expression to recrawl all items whose IDs match this pattern.",
      order = 8,
      hints = {"v1LegacyId:refreshIDRegexes", "advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  List<String> refreshIDRegexes();

  /**
   * The script arrives as one string. Its code and javascript hints sit beside v1LegacyId, and
   * only v1LegacyId is read by the legacy copy.
   */
  @SchemaAnnotations.Property(
      title = "Recrawl script",
      description =
          "A JavaScript function ('shouldRefresh()') to customize the items recrawled. ",
      order = 9,
      hints = {"v1LegacyId:refreshScript", "advanced", "code", "javascript"})
  @SchemaAnnotations.StringSchema
  String refreshScript();

  @SchemaAnnotations.Property(
      title = "Force recrawl",
      description =
          "Set to true to recrawl all items even if they have not changed "
              + "since the last crawl.",
      order = 10,
      hints = {"v1LegacyId:forceRefresh", "advanced"})
  @SchemaAnnotations.BooleanSchema
  Boolean forceRefresh();

  @SchemaAnnotations.Property(
      title = "Clear signatures",
      description =
          "If true, signatures will be cleared if force recrawl is enabled.",
      order = 11,
      hints = {"v1LegacyId:forceRefreshClearSignatures", "advanced"})
  @SchemaAnnotations.BooleanSchema
  Boolean forceRefreshClearSignatures();

  @SchemaAnnotations.Property(
      title = "Remove 404/410 pages",
      description =
          "Select this option to delete indexed pages that return a 404 or 410 error.",
      order = 12,
      hints = {"v1LegacyId:delete404", "advanced"})
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  Boolean delete404();

  /**
   * The legacy key sitemap_incremental_crawling differs from the getter name, so the legacy map
   * holds this flag under the snake-case key.
   */
  @SchemaAnnotations.Property(
      title = "Process Sitemap URLs",
      description =
          "When enabled, only URLs found in the sitemap will be processed and crawled.",
      order = 13,
      hints = {"v1LegacyId:sitemap_incremental_crawling", "advanced"})
  @SchemaAnnotations.BooleanSchema
  Boolean sitemapIncrementalCrawling();
}
