/*
 * Pairs a field name with one value; a field with several values is several of these under the
 * same name. Both are fixed on construction, and the value may be null.
 */
package com.ixsadex.apollo.common.pipeline;

import java.io.Serializable;

/**
 * One value of a document field.
 */
public class PipelineField implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final Object value;

  public PipelineField(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }
}
