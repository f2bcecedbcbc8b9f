package stubs.plugin;

import com.google.common.reflect.TypeToken;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The plug-in host's part (stand-in): binds a map of properties to a plug-in's configuration
 * interface. Each getter answers the map's value under its name, converted to its return type, or
 * else its schema's default (numbers, strings, and booleans whose default is true); a nested
 * {@link Model} or list of them answers a bound map (an empty one when unset), never null.
 */
public final class ConfigBinder {

  private ConfigBinder() {
  }

  public static <T> T bind(Class<T> type, Map<String, ?> values) {
    Map<String, ?> properties = values == null ? Collections.emptyMap() : values;
    InvocationHandler handler = (proxy, method, args) -> {
      if (method.isDefault()) {
        return InvocationHandler.invokeDefault(proxy, method, args);
      }
      switch (method.getName()) {
        case "toString":
          return type.getSimpleName() + properties;
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == args[0];
        default:
          return value(TypeToken.of(type).resolveType(method.getGenericReturnType()), method,
              properties.get(method.getName()));
      }
    };
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
  }

  @SuppressWarnings("unchecked")
  private static Object value(TypeToken<?> returnType, Method method, Object value) {
    Class<?> type = returnType.getRawType();
    if (Model.class.isAssignableFrom(type)) {
      return bind(type, (Map<String, ?>) value);
    }
    if (List.class.isAssignableFrom(type)) {
      Class<?> element = returnType.resolveType(List.class.getTypeParameters()[0]).getRawType();
      List<Object> list = new ArrayList<>(value == null ? Collections.emptyList() : (List<Object>) value);
      if (Model.class.isAssignableFrom(element)) {
        list.replaceAll(item -> bind(element, (Map<String, ?>) item));
      }
      return list;
    }
    if (value == null) {
      value = defaultValue(method);
    }
    if (value instanceof Number) {
      Number number = (Number) value;
      if (type == Integer.class || type == int.class) {
        return number.intValue();
      } else if (type == Long.class || type == long.class) {
        return number.longValue();
      } else if (type == Double.class || type == double.class) {
        return number.doubleValue();
      }
    }
    return value;
  }

  private static Object defaultValue(Method method) {
    NumberSchema number = method.getAnnotation(NumberSchema.class);
    if (number != null && !Double.isNaN(number.defaultValue())) {
      return number.defaultValue();
    }
    StringSchema string = method.getAnnotation(StringSchema.class);
    if (string != null && !string.defaultValue().isEmpty()) {
      return string.defaultValue();
    }
    BooleanSchema bool = method.getAnnotation(BooleanSchema.class);
    return bool != null && bool.defaultValue() ? Boolean.TRUE : null;
  }
}
