/*
 * Declares the web connector's root configuration, a schema titled Web (v2) whose properties group
 * the start links, a cookie spec, a link rewrite script and ten nested config sections. The nested
 * sections have no v1LegacyId hint. Of the getters shown here, copying Properties with
 * V2ConfigToV1Config therefore picks up only startLinks, cookieSpec and rewriteLinkScript, and
 * each section must be copied with its own interface. bulkStartLinks has no legacy hint, so that
 * copy never includes it.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

@SchemaAnnotations.RootSchema(
    title = "Web (v2)",
    description = "Connector for websites and web-based content resources.",
    category = "Web"
)
public interface WebConfig extends ConnectorConfig<WebConfig.Properties> {
  /**
   * Redeclared so the inherited getter can carry a Property annotation marking it required.
   */
  @Override
  @SchemaAnnotations.Property(title = "Properties", required = true)
  Properties properties();

  interface Properties extends ConnectorPluginProperties {
    @SchemaAnnotations.Property(
        title = "Start Links",
        description = "The URL(s) that the crawler will start crawling from, for example: https://en.wikipedia.org/wiki/Main_Page",
        order = 1,
        hints = {"v1LegacyId:startLinks"})
    @SchemaAnnotations.ArraySchema
    @SchemaAnnotations.StringSchema
    List<String> startLinks();

    /**
     * One string, kept separate from the startLinks list; nothing in this interface merges the
     * two.
     */
    @SchemaAnnotations.Property(
        title = "Bulk start links",
        description = "If a large number of start links must be defined, you can "
            + "provide them here. One link per line.",
        order = 2,
        hints = {"lengthy"})
    @SchemaAnnotations.StringSchema
    String bulkStartLinks();

    /**
     * Section getters carry only a title, description and order, so they shape the schema layout
     * but add nothing to the legacy map.
     */
    @SchemaAnnotations.Property(title = "Limit Documents Properties", description = "", order = 5)
    LimitDocumentsConfig limitDocumentsConfig();

    @SchemaAnnotations.Property(
        title = "Crawl Authentication Properties", description = "", order = 6)
    CrawlAuthenticationConfig crawlAuthenticationConfig();

    @SchemaAnnotations.Property(title = "Crawl History Properties", description = "", order = 7)
    CrawlHistoryConfig crawlHistoryConfig();

    @SchemaAnnotations.Property(title = "Crawl Id Properties", description = "", order = 8)
    CrawlIdConfig crawlIdConfig();

    @SchemaAnnotations.Property(
        title = "Crawl Performance Properties", description = "", order = 9)
    CrawlPerformanceConfig crawlPerformanceConfig();

    @SchemaAnnotations.Property(title = "Dedupe Properties", description = "", order = 10)
    DedupeConfig dedupeConfig();

    @SchemaAnnotations.Property(title = "Document Parsing Properties", description = "", order = 11)
    DocumentParsingConfig documentParsingConfig();

    @SchemaAnnotations.Property(
        title = "Javascript Evaluation Properties", description = "", order = 12)
    JavascriptEvaluationConfig javascriptEvaluationConfig();

    @SchemaAnnotations.Property(title = "Link Discovery", description = "", order = 13)
    LinkDiscoveryConfig linkDiscoveryConfig();

    @SchemaAnnotations.Property(title = "Recrawl Rules", description = "", order = 14)
    RecrawlRulesConfig recrawlRulesConfig();

    /**
     * Declared default is browser-compatibility, and the value is copied under f.cookieSpec.
     */
    @SchemaAnnotations.Property(
        title = "Cookie spec",
        description = "",
        order = 15,
        hints = {"v1LegacyId:f.cookieSpec"})
    @SchemaAnnotations.StringSchema(defaultValue = "browser-compatibility")
    String cookieSpec();

    /**
     * The script is a single string. Its code and javascript hints are ignored by the legacy copy,
     * which reads only v1LegacyId.
     */
    @SchemaAnnotations.Property(
        title = "URI rewrite script",
        description =
            "A Javascript function 'rewriteLink(link) { }' to modify links to documents before "
                + "they are fetched.",
        order = 16,
        hints = {"v1LegacyId:rewriteLinkScript", "advanced", "code", "javascript"})
    @SchemaAnnotations.StringSchema
    String rewriteLinkScript();
  }
}
