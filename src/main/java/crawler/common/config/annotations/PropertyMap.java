package crawler.common.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the constant that names a configuration property holding a map, such as the settings of a
 * file system.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyMap {

  /**
   * Unlike Property, a map property declares no type and no default value.
   */
  String desc() default "";
}
