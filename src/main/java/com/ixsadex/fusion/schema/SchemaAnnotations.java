/*
 * Holds annotations kept at run time so reflection can read them to describe a Model. RootSchema
 * and ObjectSchema mark types, Property gives each method its title, required flag, order and
 * hints, and the typed schemas add defaults and limits.
 */
package com.ixsadex.fusion.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotations that describe a {@link Model}. A property's "v1LegacyId:name" hint names it in
 * the classic data source properties.
 */
public final class SchemaAnnotations {

  /**
   * Prefix matched against Property hints; for a hint such as v1LegacyId:timeout, the legacy name
   * is the text after this prefix, here timeout.
   */
  public static final String V1_LEGACY_ID = "v1LegacyId:";

  private SchemaAnnotations() {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface RootSchema {
    String title() default "";

    String description() default "";

    String category() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface ObjectSchema {
    String title() default "";

    String description() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface Property {
    String title() default "";

    String description() default "";

    boolean required() default false;

    int order() default 0;

    String[] hints() default {};
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface StringSchema {
    String defaultValue() default "";

    boolean encrypted() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface NumberSchema {
    /**
     * NaN marks each default or bound as unset, since annotation members cannot be null; readers
     * must test with Double.isNaN because NaN never equals itself.
     */
    double defaultValue() default Double.NaN;

    double minimum() default Double.NaN;

    double maximum() default Double.NaN;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface BooleanSchema {
    boolean defaultValue() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface ArraySchema {
    int minItems() default 0;
  }
}
