package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Supplier;

/**
 * Annotations that describe a configuration class, from which {@link SchemaGenerator} builds its
 * schema. An empty default value means that there is none.
 */
public class Annotations {

  private Annotations() {
  }

  /**
   * On a configuration class. Its type becomes the schema's id. Title and description are copied
   * as given.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Schema {
    String type() default "";

    String title() default "";

    String description() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD})
  public @interface SchemaProperty {
    // The key of the property in its object. Overrides and groups refer to the property by this
    // name.
    String name();

    String title() default "";

    String description() default "";

    // Text that SchemaGenerator.convert turns into the property's kind. Arrays and objects are
    // given as JSON, and empty text means no default.
    String defaultValue() default "";

    // Supplier.class means none. Any other class is built with its no-argument constructor, and
    // the String it returns replaces defaultValue.
    Class<? extends Supplier> defaultValueSupplier() default Supplier.class;

    boolean required() default false;

    String[] hints() default {};
  }

  /**
   * Takes the property from a static method of the class: "get" followed by the field's name.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaPropertyRef {
    /**
     * The class that holds the public static, no-argument method which returns the SchemaProperty.
     */
    Class<? extends SchemaPropertyRefFactory> clazz();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyOverride {
    /**
     * The property's schema name, as given by SchemaProperty.name, not the Java field name. An
     * override naming no known property is skipped.
     */
    String field();

    String title() default "";

    String description() default "";

    String defaultValue() default "";

    /**
     * The default of an array property, one item a value.
     */
    String[] defaultValueArray() default {};

    boolean required() default false;

    String[] hints() default {};
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyOverrides {
    /**
     * The element is named values, not value, so it must be written as values = {...}.
     */
    SchemaPropertyOverride[] values();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyGroup {
    String label();

    /**
     * Property names of the group, in the order given.
     */
    String[] properties();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface StringProperty {
    /**
     * Any negative length means no bound.
     */
    int minLength() default -1;

    int maxLength() default -1;

    String pattern() default "";

    /**
     * The kind of text the value is, such as "url".
     */
    String format() default "";

    /**
     * The kind of blob that the value names, for a value that is a blob's id.
     */
    BlobResourceType[] blobType() default {};

    /**
     * The kind of platform resource that the value names.
     */
    FusionResourceType[] reference() default {};

    /**
     * Marks the values that the crypto visitors encrypt and decrypt.
     */
    boolean encrypted() default false;

    /**
     * Empty means any value. A supplier, when set, replaces this list.
     */
    String[] allowedValues() default {};

    /**
     * Gives the allowed values, instead of {@link #allowedValues()}.
     */
    Class<? extends Supplier> allowedValuesSupplier() default Supplier.class;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface BooleanProperty {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface IntegerProperty {
    /**
     * Long.MIN_VALUE and Long.MAX_VALUE mean no bound, so those exact values cannot serve as
     * bounds.
     */
    long minimum() default Long.MIN_VALUE;

    long maximum() default Long.MAX_VALUE;

    boolean exclusiveMinimum() default false;

    boolean exclusiveMaximum() default false;
  }

  /**
   * Bounds of a number; NaN leaves one out.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface NumberProperty {
    /**
     * Read only on integer fields. There the bounds are truncated to whole numbers, become
     * inclusive, and replace the IntegerProperty bounds.
     */
    double minimum() default Double.NaN;

    double maximum() default Double.NaN;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface ArrayProperty {
    /**
     * Used only when SchemaProperty gives no default, neither as text nor through its supplier.
     */
    String defaultValue() default "";

    /**
     * Negative means no minimum.
     */
    int minItems() default -1;
  }

  /**
   * Base of the classes that hold shared property definitions for {@link SchemaPropertyRef}.
   */
  public static class SchemaPropertyRefFactory {
  }

  public static SchemaProperty newSchemaProperty(String name, String title, String description,
      String defaultValue, String format, boolean required, String... hints) {
    return newSchemaProperty(name, title, description, defaultValue, null, format, required, hints);
  }

  /**
   * Builds a SchemaProperty at run time, for the static methods of a SchemaPropertyRefFactory.
   * Null text and hints read as empty, and a null supplier as none, matching the annotation's
   * defaults.
   */
  public static SchemaProperty newSchemaProperty(String name, String title, String description,
      String defaultValue, Class<? extends Supplier> defaultValueSupplier, String format, boolean required,
      String... hints) {
    return new SchemaProperty() {
      @Override
      public Class<? extends Annotation> annotationType() {
        return SchemaProperty.class;
      }

      @Override
      public String name() {
        return name;
      }

      @Override
      public String title() {
        return title == null ? "" : title;
      }

      @Override
      public String description() {
        return description == null ? "" : description;
      }

      @Override
      public String defaultValue() {
        return defaultValue == null ? "" : defaultValue;
      }

      @Override
      public Class<? extends Supplier> defaultValueSupplier() {
        return defaultValueSupplier == null ? Supplier.class : defaultValueSupplier;
      }

      @Override
      public boolean required() {
        return required;
      }

      @Override
      public String[] hints() {
        return hints == null ? new String[0] : hints;
      }
    };
  }
}
