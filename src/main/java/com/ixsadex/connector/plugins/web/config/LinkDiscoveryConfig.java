/*
 * Declares the web connector's link-discovery settings as a schema model. Its getters cover how
 * the crawl is confined to its start links, which sitemaps seed discovery, how redirects are
 * treated and which extra HTTP headers are sent. Each getter's v1LegacyId hint names the key under
 * which V2ConfigToV1Config copies its non-null value into a legacy property map. The
 * restrictToTree modifiers are separate getters, and nothing in this interface ties their values
 * to restrictToTree itself.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

public interface LinkDiscoveryConfig extends Model {
  /**
   * A list of prefix strings. A null list is left out of the legacy copy rather than stored, while
   * an empty list is non-null and is still copied.
   */
  @SchemaAnnotations.Property(
      title = "Restrict crawl host prefix exemptions",
      description =
          "Modifies the behavior of 'Restrict crawl to start-link tree' to ignore the configured list of prefixes"
              + " when restricting the crawl. Commonly, 'www.' is ignored so links with the same domain are allowed,"
              + " whether of the form 'http://host.com' or 'http://www.host.com'. This option requires"
              + " 'Restrict to start-link tree' to be enabled to have any effect.",
      order = 1,
      hints = {"v1LegacyId:restrictToTreeIgnoredHostPrefixes"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  List<String> restrictToTreeIgnoredHostPrefixes();

  /**
   * This is the only getter here with a declared default, true. The other Boolean getters declare
   * none, so when they are unset their value depends on what the schema layer returns.
   */
  @SchemaAnnotations.Property(
      title = "Restrict crawl to start-link tree",
      description = "If true, only URLs that match the startLinks URL domain will be followed",
      order = 2,
      hints = {"v1LegacyId:restrictToTree"})
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  Boolean restrictToTree();

  @SchemaAnnotations.Property(
      title = "Ignore sub-domains when restricting crawl",
      description =
          "Modifies the behavior of 'Restrict crawl to start-link tree' so that a link to"
              + " any sub-domain of the start links is allowed. For example, if the start link is 'http://host.com',"
              + " this option ensures that links to 'http://news.host.com' are also followed. This"
              + " option requires 'Restrict to start-link tree' to be enabled to have any effect.",
      order = 3,
      hints = {"v1LegacyId:restrictToTreeAllowSubdomains"})
  @SchemaAnnotations.BooleanSchema
  Boolean restrictToTreeAllowSubdomains();

  @SchemaAnnotations.Property(
      title = "Restrict crawl to start-link path",
      description =
          "Modifies the behavior of 'Restrict crawl to start-link tree' to include"
              + " the 'path' of the start link in the restriction logic. For example, if the"
              + " start link is 'http://host.com/US', this option will limit all followed URLs"
              + " to ones starting with the '/US/' path. This option requires 'Restrict to"
              + " start-link tree' to be enabled to have any effect.",
      order = 4,
      hints = {"v1LegacyId:restrictToTreeUseHostAndPath"})
  @SchemaAnnotations.BooleanSchema
  Boolean restrictToTreeUseHostAndPath();

  /**
   * This list and the two redirect flags below carry f.-prefixed legacy keys; this one, for
   * example, is copied under f.sitemapURLs.
   */
  @SchemaAnnotations.Property(
      title = "Sitemap URLs",
      description =
          "URLs for sitemaps, to be used a basis for link discovery. Rules found in"
              + " sitemaps will not be processed.",
      order = 5,
      hints = {"v1LegacyId:f.sitemapURLs"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  List<String> sitemapURLs();

  @SchemaAnnotations.Property(
      title = "Respect refresh redirects",
      description =
          "If true, the connector will follow metatags with refresh redirects such as"
              + " <meta http-equiv=\"refresh\" />.",
      order = 7,
      hints = {"v1LegacyId:f.respectMetaEquivRedirects"})
  @SchemaAnnotations.BooleanSchema
  Boolean respectMetaEquivRedirects();

  @SchemaAnnotations.Property(
      title = "Allow circular redirects",
      description = "If true, a request can be redirected to the same URL multiple times",
      order = 8,
      hints = {"v1LegacyId:f.allowCircularRedirects"})
  @SchemaAnnotations.BooleanSchema
  Boolean allowCircularRedirects();

  /**
   * One string rather than a list, holding several headers on separate lines. The lengthy hint is
   * ignored by the legacy copy, which reads only the v1LegacyId hint.
   */
  @SchemaAnnotations.Property(
      title = "Headers to add to HTTP requests",
      description =
          "Add these headers to http requests. This is useful for web sites that require "
              + "certain headers to let you visit them. Write each header on its own line in the "
              + "format HeaderName: HeaderValue",
      order = 9,
      hints = {"v1LegacyId:f.addedHeaders", "lengthy"})
  @SchemaAnnotations.StringSchema
  String addedHeaders();
}
