/*
 * Schema of a whole number with optional lower and upper bounds; a null bound means none, and each
 * exclusive flag says whether the bound itself is refused.
 */
package com.ixsadex.apollo.pipeline.schema;

public class IntegerType extends AnyType<IntegerType> {

  private Long minimum;
  private Long maximum;
  private boolean exclusiveMinimum;
  private boolean exclusiveMaximum;

  public static IntegerType create() {
    return new IntegerType();
  }

  @Override
  public String getTypeName() {
    return "integer";
  }

  public Long getMinimum() {
    return minimum;
  }

  public Long getMaximum() {
    return maximum;
  }

  public boolean isExclusiveMinimum() {
    return exclusiveMinimum;
  }

  public boolean isExclusiveMaximum() {
    return exclusiveMaximum;
  }

  /**
   * Sets the bound and its flag together, so a later call replaces both; with minimum 5 and
   * exclusive true, 5 is refused and 6 accepted.
   */
  public IntegerType withMinimum(Long minimum, boolean exclusive) {
    this.minimum = minimum;
    this.exclusiveMinimum = exclusive;
    return this;
  }

  public IntegerType withMaximum(Long maximum, boolean exclusive) {
    this.maximum = maximum;
    this.exclusiveMaximum = exclusive;
    return this;
  }
}
