/*
 * Lists the ingest mapper types, each holding a short class name. getMapperClass prefixes it with
 * the package, while getMappers returns the constant names, such as "SOLR_XML", not the class
 * names, in declaration order.
 */
package com.ixsadex.connectors.hadoop.utils;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 *  Type of hadoop mappers (fetchers)
 */
public enum Mapper {
  CSV("CSVIngestMapper"),
  DIRECTORY("DirectoryIngestMapper"),
  GROK("GrokIngestMapper"),
  REGEX("RegexIngestMapper"),
  SEQUENCE_FILE("SequenceFileIngestMapper"),
  SOLR_XML("SolrXMLIngestMapper"),
  WARC("WarcIngestMapper"),
  ZIP("ZipIngestMapper");

  private static final String CLASS = "com.ixsadex.hadoop.ingest.";
  private String mapperClass;
  Mapper(String mapperClass) {
    this.mapperClass = mapperClass;
  }

  /**
   * Yields the fully qualified class name, e.g. CSV gives
   * com.ixsadex.hadoop.ingest.CSVIngestMapper.
   */
  public String getMapperClass() {
    return CLASS + mapperClass;
  }
  /**
   * EnumSet iterates in declaration order, so CSV comes first and ZIP comes last.
   */
  public static String[] getMappers() {
    List<String> mappers = EnumSet.allOf(Mapper.class).stream()
            .map(Enum::toString).collect(Collectors.toList());
    return mappers.toArray(new String[mappers.size()]);
  }

}
