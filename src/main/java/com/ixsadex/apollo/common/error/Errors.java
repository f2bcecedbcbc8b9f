package com.ixsadex.apollo.common.error;

/**
 * Kinds of error that a service reports.
 */
public enum Errors {
  /**
   * The only kind; ClientFactory reports its failures under it.
   */
  General
}
