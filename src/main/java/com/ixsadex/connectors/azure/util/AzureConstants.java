/*
 * Holds the Solr field-name suffixes for long, boolean, double, date and string values.
 */
package com.ixsadex.connectors.azure.util;

public interface AzureConstants {
  public static final String SOLR_SUFFIX_LONG = "_l";
  public static final String SOLR_SUFFIX_BOOLEAN = "_b";
  public static final String SOLR_SUFFIX_DOUBLE = "_d";
  public static final String SOLR_SUFFIX_DATE = "_dt";
  public static final String SOLR_SUFFIX_STRING = "_s";
}
