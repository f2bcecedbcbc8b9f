package com.ixsadex.apollo.security;

/**
 * The user that a search is made for.
 */
public class Subject {

  /**
   * Kept exactly as given; nothing here checks it for null.
   */
  private final String principal;

  public Subject(String principal) {
    this.principal = principal;
  }

  public String getPrincipal() {
    return principal;
  }
}
