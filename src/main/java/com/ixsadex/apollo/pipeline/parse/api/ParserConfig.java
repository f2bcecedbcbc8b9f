package com.ixsadex.apollo.pipeline.parse.api;

/**
 * The configuration of a parser: which field of a parsed document holds its own id.
 */
public class ParserConfig {

  private final String idField;

  public ParserConfig(String idField) {
    this.idField = idField;
  }

  public String getIdField() {
    return idField;
  }
}
