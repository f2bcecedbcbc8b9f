/*
 * Turns a configuration class into an ObjectType by reflection. processObject first reads the
 * class's own Schema annotation and, for a Model, its annotated methods. It then reads the fields
 * of each class from the top of the hierarchy down, and only after that the overrides and groups
 * of each class. typeOf picks the schema kind of a field or return type and recurses into
 * processObject for other classes, while convert turns text defaults into values of the property's
 * kind.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Builds the schema of a configuration class from its {@link Annotations}. Fields of the class and
 * of its superclasses (superclasses first) that carry a {@link Annotations.SchemaProperty}, or a
 * {@link Annotations.SchemaPropertyRef} to one, become properties; the kind of each property
 * follows the field's Java type, and a field of another class becomes a nested object.
 */
public class SchemaGenerator {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private SchemaGenerator() {
  }

  public static ObjectType processObject(Class<?> clazz) {
    ObjectType schema = ObjectType.create();
    Annotations.Schema info = clazz.getAnnotation(Annotations.Schema.class);
    if (info != null) {
      schema.withId(emptyToNull(info.type())).withTitle(emptyToNull(info.title()))
          .withDescription(emptyToNull(info.description()));
    }
    // Model properties go in first; a field with the same name later replaces the schema but keeps
    // its position in the map.
    if (Model.class.isAssignableFrom(clazz)) {
      addModelProperties(schema, clazz);
    }
    List<Class<?>> hierarchy = new ArrayList<>();
    // Inserting at index 0 orders the chain from the topmost superclass down to clazz and stops
    // before Object; for C extends B extends A the list is A, B, C.
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.add(0, c);
    }
    for (Class<?> c : hierarchy) {
      for (Field field : c.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers())) {
          addProperty(schema, field);
        }
      }
    }
    // Overrides run only after every field is in place, so a superclass may override a property
    // that a subclass declares. A subclass's override is applied later and wins over its
    // superclass's override of the same field, and groups are appended in the same order.
    for (Class<?> c : hierarchy) {
      applyOverrides(schema, c);
      Annotations.SchemaPropertyGroups groups = c.getAnnotation(Annotations.SchemaPropertyGroups.class);
      if (groups != null) {
        for (Annotations.SchemaPropertyGroup group : groups.value()) {
          schema.withPropertyGroup(group.label(), group.properties());
        }
      }
    }
    return schema;
  }

  private static void addProperty(ObjectType schema, Field field) {
    Annotations.SchemaProperty property = field.getAnnotation(Annotations.SchemaProperty.class);
    Annotations.SchemaPropertyRef ref = field.getAnnotation(Annotations.SchemaPropertyRef.class);
    // A direct SchemaProperty wins over a SchemaPropertyRef on the same field.
    if (property == null && ref != null) {
      property = fromRef(ref, field);
    }
    if (property == null) {
      return;
    }
    AnyType<?> type = typeOf(field.getGenericType(), field);
    type.withTitle(emptyToNull(property.title())).withDescription(emptyToNull(property.description()))
        .withHints(property.hints());
    String defaultValue = property.defaultValue();
    // A supplier, when set, replaces the text default; it must have a no-argument constructor and
    // return a String, or the cast fails.
    if (property.defaultValueSupplier() != Supplier.class) {
      defaultValue = (String) newInstance(property.defaultValueSupplier()).get();
    }
    // An ArrayProperty default is used only when the property gave no default of its own.
    if (type instanceof ArrayType && field.isAnnotationPresent(Annotations.ArrayProperty.class)
        && defaultValue.isEmpty()) {
      defaultValue = field.getAnnotation(Annotations.ArrayProperty.class).defaultValue();
    }
    // Empty text means no default; otherwise the text is converted to the property's kind, so "30"
    // on an int field is stored as the number 30.
    if (defaultValue != null && !defaultValue.isEmpty()) {
      type.withDefaultValue(convert(defaultValue, type));
    }
    schema.withProperty(property.name(), type);
    if (property.required()) {
      schema.withRequired(property.name());
    }
  }

  /**
   * The properties of a {@link Model}: its annotated methods in their order, each named by its
   * "v1LegacyId" hint, or else by the method.
   */
  private static void addModelProperties(ObjectType schema, Class<?> model) {
    Method[] methods = model.getMethods();
    // Methods without the Property annotation sort as order 0, and the sort is stable, so ties
    // keep the order that getMethods gave.
    Arrays.sort(methods, Comparator.comparingInt(m -> m.isAnnotationPresent(SchemaAnnotations.Property.class)
        ? m.getAnnotation(SchemaAnnotations.Property.class).order() : 0));
    for (Method method : methods) {
      SchemaAnnotations.Property property = method.getAnnotation(SchemaAnnotations.Property.class);
      if (property == null) {
        continue;
      }
      // The first hint that starts with the legacy prefix gives the name, with the prefix cut off;
      // with no such hint the method's own name is used.
      String name = Arrays.stream(property.hints()).filter(h -> h.startsWith(SchemaAnnotations.V1_LEGACY_ID))
          .map(h -> h.substring(SchemaAnnotations.V1_LEGACY_ID.length())).findFirst().orElse(method.getName());
      // With no field, the field-level rules such as StringProperty or IntegerProperty don't apply
      // to model methods; only StringSchema's encrypted flag is taken.
      AnyType<?> type = typeOf(method.getGenericReturnType(), null);
      SchemaAnnotations.StringSchema string = method.getAnnotation(SchemaAnnotations.StringSchema.class);
      if (string != null && type instanceof StringType) {
        ((StringType) type).withEncrypted(string.encrypted());
      }
      type.withTitle(emptyToNull(property.title())).withDescription(emptyToNull(property.description()))
          .withHints(property.hints());
      schema.withProperty(name, type);
      if (property.required()) {
        schema.withRequired(name);
      }
    }
  }

  private static Annotations.SchemaProperty fromRef(Annotations.SchemaPropertyRef ref, Field field) {
    // For a field named timeout the method looked up is getTimeout; it must be public, and static
    // because it is invoked with no target.
    String name = "get" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
    try {
      Method method = ref.clazz().getMethod(name);
      return (Annotations.SchemaProperty) method.invoke(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("No schema property " + name + " in " + ref.clazz().getName(), e);
    }
  }

  private static AnyType<?> typeOf(Type javaType, Field field) {
    Class<?> raw = javaType instanceof ParameterizedType
        ? (Class<?>) ((ParameterizedType) javaType).getRawType() : (Class<?>) javaType;
    if (raw == String.class || raw.isEnum()) {
      StringType type = StringType.create();
      Annotations.StringProperty rules = field == null ? null : field.getAnnotation(Annotations.StringProperty.class);
      if (rules != null) {
        // Negative lengths and empty text are the annotation's marks for unset and become null; an
        // empty allowedValues array also becomes null, so no list is checked.
        type.withMinLength(rules.minLength() < 0 ? null : rules.minLength())
            .withMaxLength(rules.maxLength() < 0 ? null : rules.maxLength())
            .withPattern(emptyToNull(rules.pattern())).withFormat(emptyToNull(rules.format()))
            .withEncrypted(rules.encrypted())
            .withAllowedValues(rules.allowedValues().length == 0 ? null : List.of(rules.allowedValues()));
        // A supplier's String array replaces any allowedValues given in the annotation.
        if (rules.allowedValuesSupplier() != Supplier.class) {
          type.withAllowedValues(List.of((String[]) newInstance(rules.allowedValuesSupplier()).get()));
        }
      }
      return type;
    }
    if (raw == Boolean.class || raw == boolean.class) {
      return BooleanType.create();
    }
    // Only Integer, Long, Short and their primitives become integer schemas; other Number classes
    // fall to the number case below.
    if (raw == Integer.class || raw == int.class || raw == Long.class || raw == long.class
        || raw == Short.class || raw == short.class) {
      IntegerType type = IntegerType.create();
      Annotations.IntegerProperty rules = field == null ? null : field.getAnnotation(Annotations.IntegerProperty.class);
      if (rules != null) {
        // The annotation defaults Long.MIN_VALUE and Long.MAX_VALUE stand for no bound and become
        // null.
        type.withMinimum(rules.minimum() == Long.MIN_VALUE ? null : rules.minimum(), rules.exclusiveMinimum())
            .withMaximum(rules.maximum() == Long.MAX_VALUE ? null : rules.maximum(), rules.exclusiveMaximum());
      }
      Annotations.NumberProperty bounds = field == null ? null : field.getAnnotation(Annotations.NumberProperty.class);
      // A NumberProperty on an integer field replaces both bounds, cut to whole numbers and always
      // inclusive; a minimum of 2.9 becomes 2.
      if (bounds != null) {
        type.withMinimum(Double.isNaN(bounds.minimum()) ? null : (long) bounds.minimum(), false)
            .withMaximum(Double.isNaN(bounds.maximum()) ? null : (long) bounds.maximum(), false);
      }
      return type;
    }
    // Number subclasses not caught above, such as Double, Float or BigDecimal, and the double and
    // float primitives become a number schema with no bounds.
    if (Number.class.isAssignableFrom(raw) || raw == double.class || raw == float.class) {
      return NumberType.create();
    }
    if (raw.isArray() || Collection.class.isAssignableFrom(raw)) {
      // The element type is the array's component type, or else the collection's first type
      // argument, or String for a raw collection; a wildcard or type variable also falls back to
      // String.
      Type item = raw.isArray() ? raw.getComponentType()
          : javaType instanceof ParameterizedType ? ((ParameterizedType) javaType).getActualTypeArguments()[0] : String.class;
      ArrayType type = ArrayType.create().withItems(typeOf(item instanceof Class || item instanceof ParameterizedType ? item : String.class, null));
      Annotations.ArrayProperty rules = field == null ? null : field.getAnnotation(Annotations.ArrayProperty.class);
      if (rules != null && rules.minItems() >= 0) {
        type.withMinItems(rules.minItems());
      }
      return type;
    }
    if (Map.class.isAssignableFrom(raw) || raw == Object.class) {
      return ObjectType.create();
    }
    // Any other class is described by its own annotations and nested as an object schema.
    return processObject(raw);
  }

  private static void applyOverrides(ObjectType schema, Class<?> clazz) {
    Annotations.SchemaPropertyOverrides overrides = clazz.getAnnotation(Annotations.SchemaPropertyOverrides.class);
    if (overrides == null) {
      return;
    }
    for (Annotations.SchemaPropertyOverride override : overrides.values()) {
      // An override that names a property not in the schema is ignored.
      AnyType<?> type = schema.getProperties().get(override.field());
      if (type == null) {
        continue;
      }
      if (!override.title().isEmpty()) {
        type.withTitle(override.title());
      }
      if (!override.description().isEmpty()) {
        type.withDescription(override.description());
      }
      if (!override.defaultValue().isEmpty()) {
        type.withDefaultValue(convert(override.defaultValue(), type));
      }
      // This is set after defaultValue, so when both are given the array default is the one kept.
      if (override.defaultValueArray().length > 0) {
        type.withDefaultValue(List.of(override.defaultValueArray()));
      }
      // An override with required false and no default leaves the required list untouched.
      if (override.required()) {
        schema.withRequired(override.field());
      } else if (!override.defaultValue().isEmpty() || override.defaultValueArray().length > 0) {
        // an override that gives the property a default makes it optional, unless it says required
        schema.getRequired().remove(override.field());
      }
      if (override.hints().length > 0) {
        type.withHints(override.hints());
      }
    }
  }

  /**
   * A default value, given as text, in the form of the property's kind; arrays and objects are
   * given as JSON, and an array's value that is no JSON array is its one item.
   */
  static Object convert(String value, AnyType<?> type) {
    try {
      if (type instanceof BooleanType) {
        return Boolean.parseBoolean(value.trim());
      }
      if (type instanceof IntegerType) {
        // Values that fit in an int become Integer and larger ones Long: "42" gives the Integer
        // 42, while "3000000000" differs from its int cast and stays a Long.
        long number = Long.parseLong(value.trim());
        return number == (int) number ? (Object) (int) number : (Object) number;
      }
      if (type instanceof NumberType) {
        return Double.parseDouble(value.trim());
      }
      if (type instanceof ArrayType) {
        // "[1, 2]" is parsed as a JSON list, while "a,b" becomes the one-item list ["a,b"].
        return value.trim().startsWith("[") ? MAPPER.readValue(value, List.class) : List.of(value);
      }
      // Object defaults must be a JSON object; parse errors surface as IllegalArgumentException
      // naming the value and the kind.
      if (type instanceof ObjectType) {
        return MAPPER.readValue(value, Map.class);
      }
    } catch (IOException | NumberFormatException e) {
      throw new IllegalArgumentException("Invalid default value '" + value + "' for a " + type.getTypeName(), e);
    }
    return value;
  }

  private static Supplier<?> newInstance(Class<? extends Supplier> clazz) {
    try {
      return clazz.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + clazz.getName(), e);
    }
  }

  /**
   * Annotation elements use empty text for unset; turning it into null keeps those fields out of
   * the JSON.
   */
  private static String emptyToNull(String value) {
    return value == null || value.isEmpty() ? null : value;
  }
}
