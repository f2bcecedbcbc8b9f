/*
 * Declares one item of the tag-set list: a tag_set array of TagProps that defaults to empty.
 * toTagSetList reads this same "tag_set" key and skips an item whose array is empty, so an item
 * left at the default adds no TagSet.
 */
package com.ixsadex.connectors.mongodb.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;

@Schema(title = "Tag Sets Item", description = "Tag Set Item", type = "object")
public class TagSetProps {

  public static final String PROPERTY_TAG_SET_ITEM_TITLE = "Tag Sets Item";
  public static final String PROPERTY_TAG_SET_ITEM_DESC = "Tag Set Item";

  public static final String PROPERTY_TAG_SET = "tag_set";
  public static final String PROPERTY_TAG_SET_TITLE = "Tag Set";
  public static final String PROPERTY_TAG_SET_DESC = "Set of Tags";
  public static final String PROPERTY_TAG_SET_DEFAULT = "[]";

  @SchemaProperty(name = PROPERTY_TAG_SET, title = PROPERTY_TAG_SET_TITLE,
      description = PROPERTY_TAG_SET_DESC)
  @ArrayProperty(defaultValue = PROPERTY_TAG_SET_DEFAULT)
  private List<TagProps> tagSet;

}
