package crawler.common.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the constant that names a configuration property of a crawler component, with the
 * property's kind and default value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

  /**
   * The kind of value, which decides how the default string is read, e.g. "true" for BOOLEAN or
   * "5000" for INTEGER.
   */
  enum Type {
    STRING, BOOLEAN, INTEGER, LONG, STRING_ARRAY
  }

  Type type();

  String defaultValue() default "";

  String desc() default "";
}
