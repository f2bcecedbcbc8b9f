/*
 * Declares the schema for one tag, a name and value pair; its tag_name and tag_value keys are the
 * ones toTagSetList reads to build each driver Tag.
 */
package com.ixsadex.connectors.mongodb.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

@Schema(title = "Tags", description = "", type = "object")
public class TagProps {

  public static final String PROPERTY_TAG_TITLE = "Tags";
  public static final String PROPERTY_TAG_NAME = "tag_name";
  public static final String PROPERTY_TAG_NAME_TITLE = "Tag Name";
  public static final String PROPERTY_TAG_NAME_DESC = "Name of the tag";
  public static final String PROPERTY_TAG_VALUE = "tag_value";
  public static final String PROPERTY_TAG_VALUE_TITLE = "Tag Value";
  public static final String PROPERTY_TAG_VALUE_DESC = "Value of the tag";

  /**
   * Both fields default to the empty string, and toTagSetList hands whatever text it finds
   * straight to the Tag constructor, so an untouched tag becomes an empty name and value.
   */
  @SchemaProperty(name = PROPERTY_TAG_NAME, title = PROPERTY_TAG_NAME_TITLE,
      description = PROPERTY_TAG_NAME_DESC, defaultValue = "")
  private String tagName;
  @SchemaProperty(name = PROPERTY_TAG_VALUE, title = PROPERTY_TAG_VALUE_TITLE,
      description = PROPERTY_TAG_VALUE_DESC, defaultValue = "")
  private String tagValue;

}
