/*
 * Schema of any number; its only rule is an optional inclusive lower bound, and null means none.
 */
package com.ixsadex.apollo.pipeline.schema;

public class NumberType extends AnyType<NumberType> {

  private Double minimum;

  public static NumberType create() {
    return new NumberType();
  }

  @Override
  public String getTypeName() {
    return "number";
  }

  public Double getMinimum() {
    return minimum;
  }

  public NumberType withMinimum(Double minimum) {
    this.minimum = minimum;
    return this;
  }
}
