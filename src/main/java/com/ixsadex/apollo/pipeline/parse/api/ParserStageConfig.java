package com.ixsadex.apollo.pipeline.parse.api;

/**
 * The settings of one stage of a parser.
 */
public class ParserStageConfig {

  /**
   * What a stage does with input it cannot parse: fail (the error goes to the emitter) or skip it.
   */
  public enum ErrorHandling { FAIL, IGNORE }

  private final String id;
  private final ErrorHandling errorHandling;

  public ParserStageConfig(String id, ErrorHandling errorHandling) {
    this.id = id;
    this.errorHandling = errorHandling;
  }

  public String getId() {
    return id;
  }

  public ErrorHandling getErrorHandling() {
    return errorHandling;
  }
}
