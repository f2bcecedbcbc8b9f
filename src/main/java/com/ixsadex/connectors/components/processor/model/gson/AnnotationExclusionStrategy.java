package com.ixsadex.connectors.components.processor.model.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

/**
 * Leaves out of an item's fields the members annotated {@code @Expose(serialize = false)}; they
 * stay in its metadata.
 */
public class AnnotationExclusionStrategy implements ExclusionStrategy {

  @Override
  public boolean shouldSkipField(FieldAttributes field) {
    Expose expose = field.getAnnotation(Expose.class);
    // Fields without @Expose are kept. The strategy applies to both writing and reading with that
    // Gson.
    return expose != null && !expose.serialize();
  }

  @Override
  public boolean shouldSkipClass(Class<?> type) {
    // No class is ever skipped as a whole.
    return false;
  }
}
