/*
 * Holds the settings for the crawl database: where it is stored, how often it is committed,
 * whether discovered links are kept in it, how many crawls an alias survives, and how link URLs
 * are trimmed before being queued. Defaults are declared only for the database type, the commit
 * interval and the alias expiration; the three boolean properties have none.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface CrawlHistoryConfig extends Model {

  /**
   * This is declared as a free string with a default rather than an enumeration, so the schema
   * alone does not restrict it to in-memory or on-disk.
   */
  @Property(title = "Crawl database type",
      description = "The type of crawl database to use, in-memory or on-disk.",
      hints = {"v1LegacyId:crawlDBType", "advanced"}, order = 1)
  @StringSchema(defaultValue="on-disk")
  String crawlDBType();

  /**
   * The schema bounds this to 1 through 9999999. For example, at the default of 10000, a crash
   * after 25000 items leaves the 5000 items received since the commit at 20000 to be recrawled.
   */
  @Property(title = "Commit After This Many Items",
      description = "Commit the crawlDB to disk after this many items have been received. A smaller number "
          + "here will result in a slower crawl because of commits to disk being more frequent; conversely, a larger"
          + " number here will cause a resumed job after a crash to need to recrawl more records.",
      hints = {"v1LegacyId:commitAfterItems", "advanced"}, order = 2)
  @NumberSchema(minimum = 1, maximum = 9999999, defaultValue=10000)
  Integer commitAfterItems();

  @Property(title = "Retain links in the crawldb",
      description = "Set to true for links found during fetching to be stored in the crawldb. This increases "
          + "precision in certain recrawl scenarios, but requires more memory and disk space.",
      hints = {"v1LegacyId:retainOutlinks", "advanced"}, order = 3)
  @BooleanSchema
  Boolean retainOutlinks();

  /**
   * This is counted in crawls, not time. The default of 1 makes an alias expire after one crawl,
   * and no minimum or maximum is declared.
   */
  @Property(title = "Alias expiration",
      description = "The number of crawls after which an alias will expire. The default is 1 crawl.",
      hints = {"v1LegacyId:aliasExpiration", "advanced"}, order = 4)
  @NumberSchema(defaultValue=1)
  Integer aliasExpiration();

  /**
   * Stripping happens before queueing, so with this set to true, page?a=1 and page?a=2 both enter
   * the queue as page.
   */
  @Property(title = "Discard queries in link URLs",
      description = "If true, query parameters found in URLs will be removed before being added to the discovery "
          + "queue.",
      hints = {"v1LegacyId:f.discardLinkURLQueries", "advanced"}, order = 5)
  @BooleanSchema
  Boolean discardLinkURLQueries();

  /**
   * Works the same way for fragments: with this set to true, page#top and page#end both enter the
   * queue as page.
   */
  @Property(title = "Discard anchors in link URLs",
      description = "If true, anchors found in URLs will be removed before being added to the discovery queue.",
      hints = {"v1LegacyId:f.discardLinkURLAnchors", "advanced"}, order = 6)
  @BooleanSchema
  Boolean discardLinkURLAnchors();

}
