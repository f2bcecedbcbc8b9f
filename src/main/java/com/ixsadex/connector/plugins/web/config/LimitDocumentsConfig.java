/*
 * Declares the web connector's document-limit settings as a schema model. Each getter carries a
 * Property annotation for title, description and display order, plus a schema annotation giving
 * its type and sometimes a default. Each hint of the form v1LegacyId:name gives the key that
 * V2ConfigToV1Config.copyV2PropsToV1 uses when it copies the getter's non-null result into a
 * legacy property map.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

public interface LimitDocumentsConfig extends Model {
  /**
   * depth and maxItems both declare a schema default of -1. They return boxed Integer, so a null
   * result is possible, and the legacy copy skips it.
   */
  @SchemaAnnotations.Property(
      title = "Max crawling depth",
      description = "Number of levels in a directory or site tree to descend for documents.",
      order = 1,
      hints = {"v1LegacyId:depth"})
  @SchemaAnnotations.NumberSchema(defaultValue = -1)
  Integer depth();

  @SchemaAnnotations.Property(
      title = "Max items",
      description = "Maximum number of documents to fetch. The default (-1) means no limit.",
      order = 2,
      hints = {"v1LegacyId:maxItems"})
  @SchemaAnnotations.NumberSchema(defaultValue = -1)
  Integer maxItems();

  /**
   * The four list getters in orders 3 to 6 are each a string array, copied under legacy keys
   * identical to their getter names.
   */
  @SchemaAnnotations.Property(
      title = "Excluded file extensions",
      description =
          "File extensions that should not to be fetched. This will limit this datasource to all extensions except this list.",
      order = 3,
      hints = {"v1LegacyId:excludeExtensions"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  List<String> excludeExtensions();

  @SchemaAnnotations.Property(
      title = "Exclusive regexes",
      description =
          "Regular expressions for URI patterns to exclude. This will limit this datasource to only URIs that do not match the regular expression.",
      order = 4,
      hints = {"v1LegacyId:excludeRegexes"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  List<String> excludeRegexes();

  @SchemaAnnotations.Property(
      title = "Included file extensions",
      description =
          "File extensions to be fetched. This will limit this datasource to only these file extensions.",
      order = 5,
      hints = {"v1LegacyId:includeExtensions"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  List<String> includeExtensions();

  @SchemaAnnotations.Property(
      title = "Inclusive regexes",
      description =
          "Regular expressions for URI patterns to include. This will limit this datasource to only URIs that match the regular expression.",
      order = 6,
      hints = {"v1LegacyId:includeRegexes"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  List<String> includeRegexes();

  /**
   * The legacy key keeps its f. prefix, so this value lands under f.maxSizeBytes, not
   * maxSizeBytes. The declared default is 20,000,000 bytes.
   */
  @SchemaAnnotations.Property(
      title = "Max file size (bytes)",
      description = "Maximum size, in bytes, of a document to fetch.",
      order = 7,
      hints = {"v1LegacyId:f.maxSizeBytes"})
  @SchemaAnnotations.NumberSchema(defaultValue = 20000000)
  Integer maxSizeBytes();

  /**
   * The legacy key f.index_items_discarded is spelled differently from the getter name, so code
   * reading the legacy map must use that exact key.
   */
  @SchemaAnnotations.Property(
      title = "Index discarded document metadata",
      description = "Enable to index discarded document metadata",
      order = 8,
      hints = {"v1LegacyId:f.index_items_discarded"})
  @SchemaAnnotations.BooleanSchema
  Boolean indexItemsDiscarded();
}
