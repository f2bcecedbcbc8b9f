package com.ixsadex.apollo.util;

/**
 * Paths of blob ids.
 */
public class BlobPathUtils {

  /**
   * Separator placed between segments of a blob id path.
   */
  public static final String PATH_SEPARATOR_STRING_VALUE = "/";

  private BlobPathUtils() {
  }
}
