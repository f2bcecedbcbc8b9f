/*
 * Schema of a true or false value; it adds no rules.
 */
package com.ixsadex.apollo.pipeline.schema;

public class BooleanType extends AnyType<BooleanType> {

  public static BooleanType create() {
    return new BooleanType();
  }

  @Override
  public String getTypeName() {
    return "boolean";
  }
}
