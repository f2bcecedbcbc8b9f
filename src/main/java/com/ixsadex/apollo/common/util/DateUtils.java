package com.ixsadex.apollo.common.util;

import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Dates in the forms the search index takes.
 */
public class DateUtils {

  private DateUtils() {
  }

  /**
   * The date as Solr writes dates, in UTC: 2024-05-01T12:30:00Z (with milliseconds when it has any).
   */
  public static String solrFormat(Date date) {
    // Always in UTC, whatever the JVM's zone; a null date throws NullPointerException.
    return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
  }
}
