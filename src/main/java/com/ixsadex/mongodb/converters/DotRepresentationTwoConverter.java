package com.ixsadex.mongodb.converters;

import com.mongodb.BasicDBList;

/**
 * Like {@link DotRepresentationOneConverter} but instead of encoding the index of the array
 * element, the array field name is inserted into the
 * {@link com.ixsadex.apollo.common.pipeline.PipelineDocument} as a multi-valued field.
 */
public class DotRepresentationTwoConverter extends DotRepresentationOneConverter {

  /**
   * Handles the case where we have an array of either embedded documents or primitives
   */
  @Override
  protected void convertDotNotationDBList(BasicDBList list, String prefix) {
    // Every element uses the same name, so repeated addField calls build one multi-valued field.
    // For example, ["x","y"] under "tags" becomes tags_txt with two values.
    for (Object entry : list) {
      String nestedPrefix = prefix;
      convertField(nestedPrefix, entry);
    }
  }
}
