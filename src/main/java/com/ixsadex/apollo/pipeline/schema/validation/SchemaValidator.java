/*
 * Checks a map of values against an ObjectType and gathers every failure into a ValidationResult
 * instead of stopping at the first. validate starts validateObject at an empty path, and
 * validateObject checks the required names and hands each non-null property to validateValue.
 * validateValue checks the value's kind, applies that kind's rules through checkString or
 * checkRange, and recurses into arrays and nested objects with paths such as a.b or a[0].
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.NumberType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.StringType;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Checks values against a schema: the kind of each value, the rules of its kind, and the required
 * properties of objects. Null values are not checked. Properties that the schema does not name are
 * left to the caller.
 */
public class SchemaValidator {

  /**
   * Error codes placed on each ValidationError: a missing required name, a value that breaks a
   * rule, and a value of the wrong kind.
   */
  public static final String REQUIRED = "value.required";
  public static final String NOT_ALLOWED = "value.not.allowed";
  public static final String WRONG_TYPE = "value.wrong.type";

  /**
   * Used only to turn an object value that isn't a Map into one before its properties are checked.
   */
  private final ObjectMapper mapper;

  public SchemaValidator(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  public ValidationResult validate(Map<String, Object> values, ObjectType schema) {
    ValidationResult result = new ValidationResult();
    validateObject("", values, schema, result);
    return result;
  }

  private void validateObject(String path, Map<?, ?> values, ObjectType schema, ValidationResult result) {
    for (String name : schema.getRequired()) {
      // Because of containsKey, a key present with a null value counts as given, and its value is
      // then skipped below.
      if (!values.containsKey(name)) {
        result.addError(new ValidationError(path + name, null, REQUIRED));
      }
    }
    for (Map.Entry<String, AnyType> e : schema.getProperties().entrySet()) {
      Object value = values.get(e.getKey());
      if (value != null) {
        validateValue(path + e.getKey(), value, e.getValue(), result);
      }
    }
  }

  private void validateValue(String field, Object value, AnyType<?> type, ValidationResult result) {
    if (type instanceof StringType) {
      if (!(value instanceof String)) {
        wrongType(field, value, type, result);
        return;
      }
      checkString(field, (String) value, (StringType) type, result);
    } else if (type instanceof BooleanType) {
      if (!(value instanceof Boolean)) {
        wrongType(field, value, type, result);
      }
    } else if (type instanceof IntegerType) {
      // Only whole-number classes pass: the Integer 5 is accepted, but the Double 5.0 is a wrong
      // type.
      if (!(value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof BigInteger)) {
        wrongType(field, value, type, result);
        return;
      }
      checkRange(field, ((Number) value).longValue(), (IntegerType) type, result);
    } else if (type instanceof NumberType) {
      // Any Number is accepted, Integers included, and the minimum is compared as a double.
      if (!(value instanceof Number)) {
        wrongType(field, value, type, result);
        return;
      }
      Double min = ((NumberType) type).getMinimum();
      if (min != null && ((Number) value).doubleValue() < min) {
        result.addError(new ValidationError(field, value, NOT_ALLOWED, new Exception("must be at least " + min)));
      }
    } else if (type instanceof ArrayType) {
      if (!(value instanceof Collection)) {
        wrongType(field, value, type, result);
        return;
      }
      ArrayType array = (ArrayType) type;
      Collection<?> items = (Collection<?>) value;
      if (array.getMinItems() != null && items.size() < array.getMinItems()) {
        result.addError(new ValidationError(field, value, NOT_ALLOWED,
            new Exception("must have at least " + array.getMinItems() + " items")));
      }
      if (array.getItems() != null) {
        // The index counts null items too, so the second element is reported as [1] even when the
        // first is null. For an array of objects whose second item lacks a required id, the error
        // path is items[1].id.
        int i = 0;
        for (Object item : items) {
          if (item != null) {
            validateValue(field + "[" + i + "]", item, array.getItems(), result);
          }
          i++;
        }
      }
    } else if (type instanceof ObjectType) {
      // Scalars, collections and Java arrays are wrong types for an object; anything else is
      // treated as an object.
      if (value instanceof String || value instanceof Number || value instanceof Boolean
          || value instanceof Collection || value.getClass().isArray()) {
        wrongType(field, value, type, result);
        return;
      }
      // Nested paths end in a dot, so the object's own names join as parent.child.
      Object object = value instanceof Map ? value : mapper.convertValue(value, Map.class);
      validateObject(field + ".", (Map<?, ?>) object, (ObjectType) type, result);
    }
  }

  private void checkString(String field, String value, StringType type, ValidationResult result) {
    // All checks run, so one value can collect several errors, for example both a length error and
    // a pattern error.
    if (type.getMinLength() != null && value.length() < type.getMinLength()) {
      result.addError(new ValidationError(field, value, NOT_ALLOWED,
          new Exception("must be at least " + type.getMinLength() + " characters long")));
    }
    if (type.getMaxLength() != null && value.length() > type.getMaxLength()) {
      result.addError(new ValidationError(field, value, NOT_ALLOWED,
          new Exception("must be at most " + type.getMaxLength() + " characters long")));
    }
    // The pattern must match the whole value: with [a-z]+ the value abc1 fails.
    if (type.getPattern() != null && !value.matches(type.getPattern())) {
      result.addError(new ValidationError(field, value, NOT_ALLOWED,
          new Exception("must match " + type.getPattern())));
    }
    List<String> allowed = type.getAllowedValues();
    if (allowed != null && !allowed.contains(value)) {
      result.addError(new ValidationError(field, value, NOT_ALLOWED, new Exception("must be one of " + allowed)));
    }
  }

  private void checkRange(String field, long value, IntegerType type, ValidationResult result) {
    Long min = type.getMinimum();
    // With a minimum of 5, the value 5 passes when the bound is inclusive and fails with "must be
    // greater than 5" when it is exclusive.
    if (min != null && (value < min || (type.isExclusiveMinimum() && value == min))) {
      result.addError(new ValidationError(field, value, NOT_ALLOWED,
          new Exception("must be " + (type.isExclusiveMinimum() ? "greater than " : "at least ") + min)));
    }
    Long max = type.getMaximum();
    if (max != null && (value > max || (type.isExclusiveMaximum() && value == max))) {
      result.addError(new ValidationError(field, value, NOT_ALLOWED,
          new Exception("must be " + (type.isExclusiveMaximum() ? "less than " : "at most ") + max)));
    }
  }

  /**
   * The message uses the schema kind's type name, such as "must be a string".
   */
  private void wrongType(String field, Object value, AnyType<?> type, ValidationResult result) {
    result.addError(new ValidationError(field, value, WRONG_TYPE, new Exception("must be a " + type.getTypeName())));
  }
}
