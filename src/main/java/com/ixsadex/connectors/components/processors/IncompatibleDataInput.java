/*
 * Holds an unreadable input's id and its error message, and is built through its Builder.
 */
package com.ixsadex.connectors.components.processors;

import com.ixsadex.connectors.components.processor.model.GsonModel;

/**
 * An input whose metadata could not be read back into a typed input, with the reason.
 */
public final class IncompatibleDataInput implements GsonModel.TypedInput {

  private final String inputId;
  private final String error;

  /**
   * Fields are copied once from the builder; any builder field left unset leaves its field null.
   */
  private IncompatibleDataInput(Builder builder) {
    this.inputId = builder.inputId;
    this.error = builder.error;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String inputId() {
    return inputId;
  }

  public String error() {
    return error;
  }

  /**
   * Each setter returns the builder for chaining. build can be called more than once, and each
   * call makes a new instance from the current values.
   */
  public static final class Builder {
    private String inputId;
    private String error;

    public Builder inputId(String inputId) {
      this.inputId = inputId;
      return this;
    }

    public Builder error(String error) {
      this.error = error;
      return this;
    }

    public IncompatibleDataInput build() {
      return new IncompatibleDataInput(this);
    }
  }
}
