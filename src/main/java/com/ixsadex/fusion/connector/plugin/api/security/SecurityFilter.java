package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * A filter query that limits search results to what a user may see.
 */
public class SecurityFilter {

  private final String filter;

  public SecurityFilter(String filter) {
    this.filter = filter;
  }

  public String getFilter() {
    return filter;
  }

  @Override
  public String toString() {
    // Gives the bare filter text, so the object can be joined straight into a query.
    return filter;
  }
}
