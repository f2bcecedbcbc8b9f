/*
 * Declares the settings that control how fetched web pages are parsed. They cover the fallback
 * charset and MIME type, how links are extracted, and string lists that either send matched
 * elements into index fields or decide which elements are kept or dropped from the content. Each
 * accessor is a property of a Model, and its annotations give its schema type, title, description,
 * display order and hints. The order values run 1 to 19 in declaration order. Only the three
 * scalar fallback settings declare a schema default.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

import java.util.List;

/**
 * The accessors have no bodies, so their values come from whatever Model implementation backs the
 * interface. The string lists are all declared as an array schema of string items.
 */
public interface DocumentParsingConfig extends Model {

  /**
   * Covers pages whose headers name no charset; obeyCharSet decides whether a charset that the
   * headers do name is used at all.
   */
  @Property(title = "Default character set", description = "Default character set to use when one is not declared in the HTTP headers.", order = 1, hints = {"v1LegacyId:f.defaultCharSet", "advanced"})
  @StringSchema(defaultValue = "UTF-8")
  String defaultCharSet();

  /**
   * Boxed Boolean with a schema default of true, so header charsets are honoured unless the
   * setting is turned off.
   */
  @Property(title = "Obey server-supplied charset", description = "Use the encoding sent by the web server (if any) when parsing content. If unset, Fusion will try to guess the character set when parsing.", order = 2, hints = {"v1LegacyId:f.obeyCharSet", "advanced"})
  @BooleanSchema(defaultValue = true)
  Boolean obeyCharSet();

  /**
   * Fallback for responses with no declared type; the default is the generic binary type rather
   * than a text type.
   */
  @Property(title = "Default MIME type", description = "Default MIME type to use when one is not declared in the HTTP headers.", order = 3, hints = {"v1LegacyId:f.defaultMIMEType", "advanced"})
  @StringSchema(defaultValue = "application/octet-stream")
  String defaultMIMEType();

  /**
   * Unlike obeyCharSet, the BooleanSchema here sets no default value. The same holds for
   * scrapeLinksBeforeFiltering.
   */
  @Property(title = "Add trailing slash to link URLs", description = "If true, a trailing '/' will be added to link URLs when the URL does not end in a dot ('.').", order = 4, hints = {"v1LegacyId:f.appendTrailingSlashToLinks", "advanced"})
  @BooleanSchema
  Boolean appendTrailingSlashToLinks();

  /**
   * This flag moves link extraction ahead of the include and exclude filtering declared below.
   * Links inside elements that the filters would remove can then still be found.
   */
  @Property(title = "Scrape links before filtering", description = "If true, links will be extracted from documents before any other document processing has ocurred. By default, links are extracted after all other document processing.", order = 5, hints = {"v1LegacyId:f.scrapeLinksBeforeFiltering", "advanced"})
  @BooleanSchema
  Boolean scrapeLinksBeforeFiltering();

  /**
   * This is the first of four field-producing lists, matching elements by tag name, tag ID, tag
   * class and jsoup selector in turn. Per the descriptions, each match goes into a field named
   * after the tag, ID or class.
   */
  @Property(title = "Tag fields", description = "HTML tags of elements to put into their own field in the index. The field will have the same name as the tag.", order = 6, hints = {"v1LegacyId:f.tagFields", "advanced"})
  @ArraySchema @StringSchema
  List<String> tagFields();

  /**
   * Matches by element ID, so a value normally names one element per page.
   */
  @Property(title = "Tag-ID fields", description = "HTML tag IDs of elements to put into their own field in the index. The field will have the same name as the tag ID.", order = 7, hints = {"v1LegacyId:f.tagIDFields", "advanced"})
  @ArraySchema @StringSchema
  List<String> tagIDFields();

  @Property(title = "Tag-class fields", description = "HTML tag classes of elements to put into their own field in the index. The field will have the same name as the tag class.", order = 8, hints = {"v1LegacyId:f.tagClassFields", "advanced"})
  @ArraySchema @StringSchema
  List<String> tagClassFields();

  /**
   * Entries use jsoup selector syntax rather than plain names, so one entry can combine tag, class
   * and attribute conditions.
   */
  @Property(title = "Jsoup selector fields", description = "List of Jsoup selectors for elements to put into their separate field in the index. The field will have the same name as the element. Syntax for jsoup selectors is available at http://jsoup.org/apidocs/org/jsoup/select/Selector.html.", order = 9, hints = {"v1LegacyId:f.selectorFields", "advanced"})
  @ArraySchema @StringSchema
  List<String> selectorFields();

  /**
   * Adds roots on top of body and head, which the description says are already included, so
   * listing them here again is not needed.
   */
  @Property(title = "Root elements to filter", description = "Root HTML elements whose child elements will be used to extract content. By default 'body' and 'head' elements are already included.", order = 10, hints = {"v1LegacyId:f.filteringRootTags", "advanced"})
  @ArraySchema @StringSchema
  List<String> filteringRootTags();

  /**
   * The inclusive rules come in the same four flavours as the field lists: selector, tag, class
   * and ID. The exclusive rules below mirror them one for one.
   */
  @Property(title = "Jsoup inclusive selectors", description = "Jsoup-formatted selectors for elements to include in the crawled content.", order = 11, hints = {"v1LegacyId:f.includeSelectors", "advanced"})
  @ArraySchema @StringSchema
  List<String> includeSelectors();

  @Property(title = "Included tags", description = "HTML tag names of elements to include in the crawled content.", order = 12, hints = {"v1LegacyId:f.includeTags", "advanced"})
  @ArraySchema @StringSchema
  List<String> includeTags();

  @Property(title = "Included tag classes", description = "HTML tag classes of elements to include in the crawled content.", order = 13, hints = {"v1LegacyId:f.includeTagClasses", "advanced"})
  @ArraySchema @StringSchema
  List<String> includeTagClasses();

  @Property(title = "Included tag IDs", description = "HTML tag IDs of elements to include in the crawled content.", order = 14, hints = {"v1LegacyId:f.includeTagIDs", "advanced"})
  @ArraySchema @StringSchema
  List<String> includeTagIDs();

  /**
   * This opens the exclusive counterparts of includeSelectors, includeTags, includeTagClasses and
   * includeTagIDs. Keep the two groups in step when adding a new kind of match.
   */
  @Property(title = "Jsoup exclusive selectors", description = "Jsoup-formatted selectors for elements to exclude from the crawled content. Syntax for jsoup selectors is available at http://jsoup.org/apidocs/org/jsoup/select/Selector.html.", order = 15, hints = {"v1LegacyId:f.excludeSelectors", "advanced"})
  @ArraySchema @StringSchema
  List<String> excludeSelectors();

  @Property(title = "Excluded tags", description = "HTML tag names of elements to exclude from the crawled content.", order = 16, hints = {"v1LegacyId:f.excludeTags", "advanced"})
  @ArraySchema @StringSchema
  List<String> excludeTags();

  @Property(title = "Excluded tag classes", description = "HTML tag classes of elements to exclude from the crawled content.", order = 17, hints = {"v1LegacyId:f.excludeTagClasses", "advanced"})
  @ArraySchema @StringSchema
  List<String> excludeTagClasses();

  @Property(title = "Excluded tag IDs", description = "HTML tag IDs of elements to exclude from the crawled content.", order = 18, hints = {"v1LegacyId:f.excludeTagIDs", "advanced"})
  @ArraySchema @StringSchema
  List<String> excludeTagIDs();

  @Property(title = "Custom XPath Link Selectors", description = "By default, only standard anchor tags, iframe tags, frame tags, and link tags are fetched. This allows you to use one or more XPath expressions to parse links from custom places. Such as //option/@value", order = 19, hints = {"v1LegacyId:f.customLinkSelectors"})
  @ArraySchema @StringSchema
  List<String> customLinkSelectors();
}
