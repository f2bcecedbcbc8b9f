/*
 * Copies annotated config getter values into a legacy key-value map, using each getter's
 * v1LegacyId hint as the key.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public class V2ConfigToV1Config {
  /**
   * Scans every public method of clazz, inherited ones included. Nested sections, which have no
   * hint, are copied only when passed in with their own class.
   */
  public static <T extends Model> void  copyV2PropsToV1(T configObject, Map<String, Object> props, Class<T> clazz) {
    for (Method method : clazz.getMethods()) {
      SchemaAnnotations.Property annotation = method.getAnnotation(SchemaAnnotations.Property.class);
      if (annotation != null) {
        Arrays.stream(annotation.hints())
            .filter(s -> s.startsWith("v1LegacyId:"))
            .findAny()
            .ifPresent(v1LegacyId -> {
              // For example, v1LegacyId:f.cookieSpec becomes the key f.cookieSpec; at most one
              // such hint per method is used.
              v1LegacyId = v1LegacyId.replace("v1LegacyId:", "");
              try {
                Object res = method.invoke(configObject);
                // A null result, or a getter that throws, leaves any existing entry in props
                // unchanged.
                if (res != null) {
                  props.put(v1LegacyId, res);
                }
              } catch (IllegalAccessException | InvocationTargetException ignored) {
              }
            });
      }
    }
  }
}
