/*
 * Schema of a list: items is the schema of every element and minItems the least size, and either
 * is null when unset.
 */
package com.ixsadex.apollo.pipeline.schema;

public class ArrayType extends AnyType<ArrayType> {

  private AnyType<?> items;
  private Integer minItems;

  public static ArrayType create() {
    return new ArrayType();
  }

  /**
   * A list whose elements are plain strings with no rules.
   */
  public static ArrayType createStringArray() {
    return create().withItems(StringType.create());
  }

  @Override
  public String getTypeName() {
    return "array";
  }

  public AnyType<?> getItems() {
    return items;
  }

  public Integer getMinItems() {
    return minItems;
  }

  public ArrayType withItems(AnyType<?> items) {
    this.items = items;
    return this;
  }

  public ArrayType withMinItems(Integer minItems) {
    this.minItems = minItems;
    return this;
  }
}
