/*
 * Describes one field-mapping rule and checks it when it is built. The constructor rejects a
 * missing source or operation, a move or copy without a target, and an invalid source regex, each
 * with a FieldMappingException. The source is compiled once, so every later match reuses the
 * pattern.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * What to do with the fields whose names match the source, a regular expression: keep them, move
 * or copy their values to the target (which may refer to the source's groups as $1...), or delete
 * them.
 */
public class FieldMappingRule {

  public enum Operation {
    COPY, MOVE, KEEP, DELETE;

    /**
     * The name is trimmed and upper-cased, so " move " gives MOVE. Null gives null, and an unknown
     * name makes valueOf throw IllegalArgumentException.
     */
    public static Operation create(String name) {
      return name == null ? null : valueOf(name.trim().toUpperCase());
    }
  }

  private final String source;
  private final Pattern sourcePattern;
  private final String target;
  private final Operation operation;

  @JsonCreator
  public FieldMappingRule(@JsonProperty("source") String source, @JsonProperty("target") String target,
      @JsonProperty("operation") Operation operation) {
    if (null == source || null == operation) {
      throw new FieldMappingException("A field mapping rule needs a source and an operation");
    }
    // Only KEEP and DELETE may leave the target out.
    if (null == target && (operation == Operation.MOVE || operation == Operation.COPY)) {
      throw new FieldMappingException("A " + operation + " rule needs a target: " + source);
    }
    try {
      // The regex is compiled here, so a bad source fails when the configuration is read rather
      // than while documents are mapped.
      this.sourcePattern = Pattern.compile(source);
    } catch (PatternSyntaxException e) {
      throw new FieldMappingException(e);
    }
    this.source = source;
    this.target = target;
    this.operation = operation;
  }

  public String getSource() {
    return source;
  }

  /**
   * The pattern is left out of JSON because it is rebuilt from the source.
   */
  @JsonIgnore
  public Pattern getSourcePattern() {
    return sourcePattern;
  }

  public String getTarget() {
    return target;
  }

  public Operation getOperation() {
    return operation;
  }

  @Override
  public String toString() {
    // For example: "MOVE (.*)_s -> $1_t".
    return operation + " " + source + (target != null ? " -> " + target : "");
  }
}
