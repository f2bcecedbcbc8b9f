/*
 * Names an index instruction together with its parameters as a value: equality and the hash use
 * both, and toString shows the name alone when there are no parameters.
 */
package com.ixsadex.apollo.common.pipeline;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An instruction that a document carries to the index, such as a delete or a commit.
 */
public class Command implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String ADD = "add";
  public static final String COMMIT = "commit";
  public static final String DELETE = "delete";
  public static final String DELETE_QUERY = "delete_query";

  public static final Command COMMAND_ADD = new Command(ADD, null);
  public static final Command COMMAND_COMMIT = new Command(COMMIT, null);

  private final String name;
  private final Map<String, Object> params;

  public Command(String name, Map<String, ?> params) {
    this.name = name;
    // A null map becomes the immutable empty map, so later code needs no null check, but getParams
    // then returns a map that rejects changes. A given map is copied in its order, so later
    // changes by the caller don't reach the command.
    this.params = params == null ? Collections.emptyMap() : new LinkedHashMap<>(params);
  }

  public String getName() {
    return name;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Command)) {
      return false;
    }
    Command other = (Command) o;
    return name.equals(other.name) && params.equals(other.params);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, params);
  }

  @Override
  public String toString() {
    // For example, a delete with id 42 prints as "delete{id=42}", a commit as "commit".
    return params.isEmpty() ? name : name + params;
  }
}
