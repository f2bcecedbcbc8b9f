/*
 * Schema object for one places filter entry, with a string object type id and a string object id.
 * Its property names match the map keys that `JiveType.parsePlaceFilters` reads.
 */
package com.ixsadex.connectors.jive.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(title = "Hosts", description="", type="object")
public class PlaceFilterProps {
  public static final String OBJECT_TYPE_ID = "object_type_id";
  public static final String OBJECT_TYPE_ID_TITLE = "Object Type Id";
  public static final String OBJECT_TYPE_ID_DESCRIPTION = "A valid object type Id for places. " +
          "For example, 14 for space, 700 for group, 600 for project, 37 for blog. Check the correct object type ids for your Jive instance";

  public final static String OBJECT_ID = "object_id";
  public final static String OBJECT_ID_TITLE = "Object Id";
  public final static String OBJECT_ID_DESCRIPTION = "The Object type of the place to indexed content from.";

  /**
   * `JiveType.parsePlaceFilters` uses this key as the grouping key, so entries with the same value
   * are merged.
   */
  @Annotations.SchemaProperty(title = OBJECT_TYPE_ID_TITLE, name = OBJECT_TYPE_ID, description = OBJECT_TYPE_ID_DESCRIPTION)
  @Annotations.StringProperty
  public String objectTypeId;

  /**
   * Object ids under this key are lowercased when the filters are parsed.
   */
  @Annotations.SchemaProperty(title = OBJECT_ID_TITLE, name = OBJECT_ID, description = OBJECT_ID_DESCRIPTION)
  @Annotations.StringProperty
  public String objectId;
}
