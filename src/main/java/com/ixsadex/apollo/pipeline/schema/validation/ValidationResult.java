/*
 * Collects the validation errors found for a value; it counts as valid exactly while no error has
 * been added.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {

  private final List<ValidationError> errors = new ArrayList<>();

  public void addError(ValidationError error) {
    errors.add(error);
  }

  public boolean isValid() {
    return errors.isEmpty();
  }

  public List<ValidationError> getErrors() {
    return errors;
  }
}
