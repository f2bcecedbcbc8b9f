/*
 * Declares, through annotated fields, the schema of the crawl properties shared by crawler data
 * sources. Each annotation gives a property's name, title, description, default and allowed range,
 * and the name strings, not the field names, are the keys of the properties. The last three fields
 * take their whole definition by reference from BaseCommonProps.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseProps;

import java.util.List;

/**
 * The crawl properties that every crawler data source has, with their defaults.
 */
public abstract class AndaBaseProps extends BaseProps {

  /**
   * Required, with at least one entry, so a data source without a start link fails validation.
   */
  @SchemaProperty(title = "Start Links", name = "startLinks", required = true,
      description = "The links (paths or URLs) where the crawl starts.")
  @ArrayProperty(minItems = 1)
  private List<String> startLinks;

  /**
   * -1 is the smallest allowed value and means no limit; any other negative number is rejected by
   * the minimum.
   */
  @SchemaProperty(title = "Max crawl depth", name = "depth", defaultValue = "-1",
      description = "How many links away from a start link the crawl goes; -1 for no limit.")
  @IntegerProperty(minimum = -1)
  private Integer depth;

  @SchemaProperty(title = "Max items", name = "maxItems", defaultValue = "-1",
      description = "The most items a crawl fetches; -1 for no limit.")
  @IntegerProperty(minimum = -1)
  private Integer maxItems;

  @SchemaProperty(title = "Delete dropped items", name = "delete", defaultValue = "true",
      description = "Remove from the index the items that a crawl no longer finds.")
  private Boolean delete;

  /**
   * Counts failures in a row: with 3, an item is removed after its fourth failure in a row, and -1
   * keeps failing items.
   */
  @SchemaProperty(title = "Delete failing items after", name = "deleteErrorsAfter", defaultValue = "-1",
      description = "Remove from the index the items that failed more times than this in a row; -1 never.")
  @IntegerProperty(minimum = -1)
  private Integer deleteErrorsAfter;

  /**
   * The minimum of 1 rejects 0 and negatives; unlike depth, there is no -1 value meaning no limit.
   */
  @SchemaProperty(title = "Fetch batch size", name = "chunkSize", defaultValue = "10",
      description = "How many items are fetched together.")
  @IntegerProperty(minimum = 1)
  private Integer chunkSize;

  @SchemaProperty(title = "Fetch threads", name = "fetchThreads", defaultValue = "4",
      description = "How many batches are fetched at once.")
  @IntegerProperty(minimum = 1)
  private Integer fetchThreads;

  @SchemaProperty(title = "Emit threads", name = "emitThreads", defaultValue = "4",
      description = "How many batches are sent to the index pipeline at once.")
  @IntegerProperty(minimum = 1)
  private Integer emitThreads;

  /**
   * On by default, so unless it is turned off every job fetches all known items again.
   */
  @SchemaProperty(title = "Recrawl all items", name = "refreshAll", defaultValue = "true",
      description = "Fetch every known item again; unmodified ones are not sent again.")
  private Boolean refreshAll;

  @SchemaProperty(title = "Recrawl start links", name = "refreshStartLinks", defaultValue = "false",
      description = "Fetch the start links again.")
  private Boolean refreshStartLinks;

  @SchemaProperty(title = "Recrawl errors", name = "refreshErrors", defaultValue = "false",
      description = "Fetch the items that failed again.")
  private Boolean refreshErrors;

  /**
   * In seconds: with 86400, items fetched more than a day ago are fetched again; -1, the default
   * and smallest value, turns this off.
   */
  @SchemaProperty(title = "Recrawl older than", name = "refreshOlderThan", defaultValue = "-1",
      description = "Fetch again the items fetched more than this many seconds ago; -1 for none.")
  @IntegerProperty(minimum = -1)
  private Integer refreshOlderThan;

  /**
   * This list and the next have no default or size limit, so both may stay unset.
   */
  @SchemaProperty(title = "Recrawl id prefixes", name = "refreshIDPrefixes",
      description = "Fetch again the items whose id starts with one of these.")
  private List<String> refreshIDPrefixes;

  @SchemaProperty(title = "Recrawl id patterns", name = "refreshIDRegexes",
      description = "Fetch again the items whose id matches one of these regular expressions.")
  private List<String> refreshIDRegexes;

  @SchemaProperty(title = "Recrawl script", name = "refreshScript",
      description = "JavaScript that gives true for the items ('item') to fetch again.")
  private String refreshScript;

  /**
   * The pattern admits the two values 'on-disk' and 'in-memory'.
   */
  @SchemaProperty(title = "Crawl database", name = "crawlDBType", defaultValue = "on-disk",
      description = "Where the crawl keeps what it found: 'on-disk' or 'in-memory'.")
  @StringProperty(pattern = "on-disk|in-memory")
  private String crawlDBType;

  /**
   * With the default of 10000, the crawl database commits once per 10000 recorded items; 1 is the
   * smallest value.
   */
  @SchemaProperty(title = "Commit crawl database after", name = "commitAfterItems", defaultValue = "10000",
      description = "How many items are recorded between commits of the crawl database.")
  @IntegerProperty(minimum = 1)
  private Integer commitAfterItems;

  /**
   * Defined in BaseCommonProps, so its schema entry is changed there, not here.
   */
  @SchemaPropertyRef(clazz = BaseCommonProps.class)
  private Boolean commitOnFinish;

  @SchemaPropertyRef(clazz = BaseCommonProps.class)
  private Boolean verifyAccess;

  @SchemaPropertyRef(clazz = BaseCommonProps.class)
  private FieldMappingConfig initialFieldMapping;
}
