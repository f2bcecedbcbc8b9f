/*
 * Collects links as a serializable set.
 */
package com.ixsadex.connectors.db;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class Links implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Insertion order is kept, and a repeated link is stored only once.
   */
  private final Set<String> links = new LinkedHashSet<>();

  public void addLink(String link) {
    links.add(link);
  }

  public boolean contains(String link) {
    return links.contains(link);
  }

  @Override
  public String toString() {
    return links.toString();
  }
}
