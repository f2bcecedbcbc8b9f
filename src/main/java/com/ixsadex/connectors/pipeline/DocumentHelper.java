/*
 * Sets a document field and its hints together under the same key. Both public overloads funnel
 * into one private method, and the varargs form wraps its array with Arrays.asList.
 */
package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.Arrays;
import java.util.Collection;

public class DocumentHelper {

  public static void setFieldWithHints(PipelineDocument document,
                                String key,
                                Object value,
                                String ... hints) {
    // Arrays.asList gives a fixed-size list view; with no hints passed, it is an empty list rather
    // than null.
    _setFieldWithHints(document, key, value, Arrays.asList(hints));
  }

  public static void setFieldWithHints(PipelineDocument document,
                                String key,
                                Object value,
                                Collection<String> hints) {
    _setFieldWithHints(document, key, value, hints);
  }

  private static void _setFieldWithHints(PipelineDocument document, String key, Object value, Collection<String> hints) {
    document.setField(key, value);
    document.setHints(key, hints);
  }

}
