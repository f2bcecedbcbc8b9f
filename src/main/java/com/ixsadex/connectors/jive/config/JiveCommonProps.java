/*
 * Holds the key, title and description of the places filter property and builds the schema
 * property for it.
 */
package com.ixsadex.connectors.jive.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class JiveCommonProps extends Annotations.SchemaPropertyRefFactory {
  public static final String PLACES_FILTER = "places_filter";
  public static final String PLACES_FILTER_TITLE = "Places Filter";
  public static final String PLACES_FILTER_DESCRIPTION = "Filter to control the indexation of contents under specific places, this can not be set with Places to crawl at the same time";

  public static Annotations.SchemaProperty getPlaceFilters() {
    // Passes the "advanced" tag in the string array; the description text states that this
    // property cannot be used together with places to crawl.
    return Annotations.newSchemaProperty(PLACES_FILTER, PLACES_FILTER_TITLE, PLACES_FILTER_DESCRIPTION,
            null, null, false, new String[]{"advanced"});
  }
}
