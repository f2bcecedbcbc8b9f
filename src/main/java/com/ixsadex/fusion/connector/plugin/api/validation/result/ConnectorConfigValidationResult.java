/*
 * Builds a validation result by collecting errors for one configuration. Builder starts with the
 * config, each withErrors call appends to a single list in call order, and build wraps the config
 * and that list.
 */
package com.ixsadex.fusion.connector.plugin.api.validation.result;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The errors a validation found in a configuration; none means it is valid.
 */
public final class ConnectorConfigValidationResult {

  private final ConnectorConfig<?> config;
  private final List<ValidationError> errors;

  private ConnectorConfigValidationResult(ConnectorConfig<?> config, List<ValidationError> errors) {
    this.config = config;
    this.errors = errors;
  }

  public static Builder builder(ConnectorConfig<?> config) {
    return new Builder(config);
  }

  public ConnectorConfig<?> getConfig() {
    return config;
  }

  public List<ValidationError> getErrors() {
    return errors;
  }

  public static final class Builder {
    private final ConnectorConfig<?> config;
    private final List<ValidationError> errors = new ArrayList<>();

    private Builder(ConnectorConfig<?> config) {
      this.config = config;
    }

    /**
     * The varargs form converts to a list and delegates, so both overloads share one append path
     * and duplicates are kept.
     */
    public Builder withErrors(ValidationError... errors) {
      return withErrors(Arrays.asList(errors));
    }

    public Builder withErrors(Collection<? extends ValidationError> errors) {
      // addAll throws NullPointerException for a null collection, while null elements inside it
      // are accepted.
      this.errors.addAll(errors);
      return this;
    }

    public ConnectorConfigValidationResult build() {
      return new ConnectorConfigValidationResult(config, errors);
    }
  }
}
