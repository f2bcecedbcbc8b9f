/*
 * Holds the title, description, hints and default shared by every schema kind, plus fluent setters
 * that subclasses inherit. The type parameter is the subclass itself, so each with-call returns
 * that subclass and a chain keeps its own setters. Jackson writes the getters as JSON and leaves
 * out nulls, with the kind under "type" and the default under "default".
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The schema of one value. Subclasses add the rules of their kind of value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AnyType<T extends AnyType<T>> {

  private String title;
  private String description;
  private List<String> hints;
  private Object defaultValue;

  @JsonProperty("type")
  public abstract String getTypeName();

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getHints() {
    return hints;
  }

  @JsonProperty("default")
  public Object getDefaultValue() {
    return defaultValue;
  }

  public T withTitle(String title) {
    this.title = title;
    return self();
  }

  public T withDescription(String description) {
    this.description = description;
    return self();
  }

  public T withHints(String... hints) {
    // Null or no hints store null, so the field is left out of the JSON instead of appearing as an
    // empty list.
    this.hints = hints == null || hints.length == 0 ? null : new ArrayList<>(Arrays.asList(hints));
    return self();
  }

  public T withDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
    return self();
  }

  @SuppressWarnings("unchecked")
  protected T self() {
    return (T) this;
  }
}
