/*
 * Schema of a text value with optional rules, each null when unset: length limits, a regular
 * expression, a format label, a list of allowed values, and a flag that marks the value for
 * encryption.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.List;

public class StringType extends AnyType<StringType> {

  private Integer minLength;
  private Integer maxLength;
  /**
   * SchemaValidator matches this against the whole value with String.matches, not against a part
   * of it.
   */
  private String pattern;
  private String format;
  /**
   * SchemaValidator compares against this list by exact, case-sensitive equality.
   */
  private List<String> allowedValues;
  /**
   * The crypto visitors read this to decide which strings they change.
   */
  private boolean encrypted;

  public static StringType create() {
    return new StringType();
  }

  @Override
  public String getTypeName() {
    return "string";
  }

  public Integer getMinLength() {
    return minLength;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public String getPattern() {
    return pattern;
  }

  public String getFormat() {
    return format;
  }

  public List<String> getAllowedValues() {
    return allowedValues;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  public StringType withMinLength(Integer minLength) {
    this.minLength = minLength;
    return this;
  }

  public StringType withMaxLength(Integer maxLength) {
    this.maxLength = maxLength;
    return this;
  }

  public StringType withPattern(String pattern) {
    this.pattern = pattern;
    return this;
  }

  public StringType withFormat(String format) {
    this.format = format;
    return this;
  }

  public StringType withAllowedValues(List<String> allowedValues) {
    this.allowedValues = allowedValues;
    return this;
  }

  public StringType withEncrypted(boolean encrypted) {
    this.encrypted = encrypted;
    return this;
  }
}
