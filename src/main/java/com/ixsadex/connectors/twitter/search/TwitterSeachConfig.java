/*
 * Declares the Twitter search connector's settings as annotated fields that SchemaGenerator reads
 * to build the connector schema. Class-level annotations give the type, title and description, and
 * set the defaults of the category and type_description fields. Queries and language live in a
 * nested properties class extending TwitterBaseConfig. That class is grouped for display with the
 * max_docs, sleep and initial_mapping properties, and its language choices come from a supplier of
 * ISO language codes.
 */
package com.ixsadex.connectors.twitter.search;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.twitter.TwitterBaseConfig;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

@Schema(type = TwitterSeachConfig.TYPE, title = TwitterSeachConfig.TITLE, description = TwitterSeachConfig.DESCRIPTION)
@SchemaPropertyOverrides(values = {
  @SchemaPropertyOverride(field = "category", defaultValue = TwitterSeachConfig.CATEGORY),
  @SchemaPropertyOverride(field = "type_description", defaultValue = TwitterSeachConfig.DESCRIPTION)})
public class TwitterSeachConfig extends BaseConfig {

  // These are compile-time constants so the annotations can refer to them; TwitterAccessType also
  // passes TITLE and DESCRIPTION to its base class.
  public static final String TYPE = "twitter-search-connector";
  public static final String CATEGORY = "Social";
  public static final String TITLE = "Twitter Search";
  public static final String DESCRIPTION =
    "Twitter Search uses Twitter's search API to query Twitter for tweets that match specific parameters. " +
      "It allows querying for any keyword, location or other terms.";
  // QUERIES and LANGUAGE are also the keys TwitterSearchFetcher reads from the data source, so
  // renaming them changes which stored property is used.
  public static final String QUERIES = "queries";
  public static final String QUERIES_TITLE = "Queries";
  public static final String QUERIES_DESC = "A list of queries to perform";
  public static final String LANGUAGE = "lang";
  public static final String LANGUAGE_TITLE = "Language";
  public static final String LANGUAGE_DESC = "Restrict Tweets to the given language";
  // Default offered in the schema only; the fetcher sends whatever value is stored under lang.
  public static final String LANGUAGE_DEFAULT = "en";


  // Supplies the allowed language values as Locale.getISOLanguages(), the two-letter ISO 639
  // codes, so the default "en" is among them.
  public static class LanguagesAllowedValuesSupplier implements Supplier<String[]> {
    public String[] get() { return Locale.getISOLanguages(); }
  }

  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private String parserId;

  // Groups only arrange properties for display: queries, lang and max_docs limit which tweets are
  // taken, and sleep and initial_mapping get their own sections.
  @SchemaPropertyGroups(
    value = {
      @SchemaPropertyGroup(label = "Limit Documents", properties = {QUERIES, LANGUAGE, "max_docs"}),
      @SchemaPropertyGroup(label = "Crawl Performance", properties = {"sleep"}),
      @SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"}),
    }
  )
  private static class TwitterProperties extends TwitterBaseConfig {
    @SchemaProperty(name = QUERIES, title = QUERIES_TITLE, description = QUERIES_DESC)
    private List<String> queries;
    @SchemaProperty(name = LANGUAGE, title = LANGUAGE_TITLE, description = LANGUAGE_DESC, defaultValue = LANGUAGE_DEFAULT)
    @StringProperty(allowedValuesSupplier = LanguagesAllowedValuesSupplier.class)
    private String language;

  }
  // getProperties below narrows the base return type to this nested class.
  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private TwitterProperties properties;

  @Override
  public TwitterProperties getProperties() {
    return properties;
  }


}
