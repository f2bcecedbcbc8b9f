package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

/**
 * One rule that a value broke: the field, the value, the error code and, where there is one, the
 * exception that tells why.
 */
public class ValidationError {

  /**
   * The field, value and error code are public and final, so an error cannot change once built.
   */
  public final String field;
  public final Object value;
  public final String error;
  /**
   * Left out of JSON output so the Throwable is never serialized; getMessage gives its text
   * instead.
   */
  @JsonIgnore
  public final Optional<Throwable> exception;

  public ValidationError(String field, Object value, String error) {
    this(field, value, error, null);
  }

  public ValidationError(String field, Object value, String error, Throwable exception) {
    this.field = field;
    this.value = value;
    this.error = error;
    // A null cause becomes an empty Optional, so this field itself is never null.
    this.exception = Optional.ofNullable(exception);
  }

  public String getMessage() {
    // Null when there is no exception, or when the exception has no message.
    return exception.map(Throwable::getMessage).orElse(null);
  }

  @Override
  public String toString() {
    return "{field=" + field + ", value=" + value + ", error=" + error
        + exception.map(e -> ", message=" + e.getMessage()).orElse("") + "}";
  }
}
