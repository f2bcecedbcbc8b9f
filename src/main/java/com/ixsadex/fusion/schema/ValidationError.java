/*
 * Holds one failed configuration check in four final fields, compared and hashed by all four so
 * that equal errors collapse in sets and maps.
 */
package com.ixsadex.fusion.schema;

import java.util.Objects;

/**
 * A property of a configuration that failed a check: its value, the kind of failure and a message.
 */
public class ValidationError {

  private final String property;
  private final Object value;
  private final String type;
  private final String message;

  public ValidationError(String property, Object value, String type, String message) {
    this.property = property;
    this.value = value;
    this.type = type;
    this.message = message;
  }

  public String getProperty() {
    return property;
  }

  public Object getValue() {
    return value;
  }

  public String getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ValidationError)) {
      return false;
    }
    ValidationError other = (ValidationError) o;
    return Objects.equals(property, other.property) && Objects.equals(value, other.value)
        && Objects.equals(type, other.type) && Objects.equals(message, other.message);
  }

  @Override
  public int hashCode() {
    // Objects.hash over the same four fields keeps hashCode consistent with equals.
    return Objects.hash(property, value, type, message);
  }

  @Override
  public String toString() {
    // Leaves out type; a null property or value prints as the word null.
    return property + " (" + value + "): " + message;
  }
}
