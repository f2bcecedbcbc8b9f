/*
 * Checked exception that carries a message, an optional cause and a list of ValidationError
 * entries; every constructor passes into the three-argument one, which copies the given errors
 * into the exception's own list.
 */
package com.ixsadex.connectors;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatasourceValidationException extends Exception {

  private static final long serialVersionUID = -3538382812801819133L;
  private List<ValidationError> errors = new ArrayList<>();

  public DatasourceValidationException(String msg) {
    // Errors built here and in the next two shorthand forms use the code "value.not.allowed" with
    // the message as their text, and an empty key when no field key is given.
    this(msg, null, Collections.singletonList(new ValidationError("", "value.not.allowed", msg)));
  }

  public DatasourceValidationException(String key, String msg){
  this(msg, null, Collections.singletonList(new ValidationError(key, "value.not.allowed", msg)));
  }

  public DatasourceValidationException(String msg, ValidationError error) {
    this(msg, null, Collections.singletonList(error));
  }

  public DatasourceValidationException(String msg, List<ValidationError> errors) {
    this(msg, null, errors);
  }

  public DatasourceValidationException(String msg, Throwable cause) {
    // The cause must be non-null, because its message is read here to fill the single error.
    this(msg, cause, Collections.singletonList(new ValidationError("", "value.not.allowed", cause.getMessage())));
  }

  public DatasourceValidationException(String msg, Throwable cause, List<ValidationError> errors) {
    super(msg, cause);
    // A null list leaves errors empty instead of failing.
    if (errors != null) {
      this.errors.addAll(errors);
    }
  }

  /**
   * List of validation errors. Could be empty.
   * @return list of validation errors.
   */
  public List<ValidationError> getErrors() {
    // Returns the internal list itself, so changes made by a caller show up in later calls and in
    // toString.
    return errors;
  }

  @Override
  public String toString() {
    String res = getMessage();
    if (res == null) res = "";
    // Example: message "bad id" with one error gives "bad id, errors: [...]", while a null message
    // and no errors give "".
    if (! errors.isEmpty()) {
      if (res.length() > 0) res += ", ";
      res += "errors: "  + errors.toString();
    }
    return res;
  }
}
