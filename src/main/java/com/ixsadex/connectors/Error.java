/*
 * An immutable error with its source, code and message. toString joins them as "source: code
 * message", so a null part prints as "null".
 */
package com.ixsadex.connectors;

/**
 * An error reported in the result of a connector operation.
 */
public class Error {

  private final String source;
  private final String code;
  private final String message;

  public Error(String source, String code, String message) {
    this.source = source;
    this.code = code;
    this.message = message;
  }

  public String getSource() {
    return source;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return source + ": " + code + " " + message;
  }
}
