package com.ixsadex.fusion.connector.plugin.api.exceptions;

/**
 * The failure of emitting content, such as its stream failing to read.
 */
public class ContentEmitException extends Exception {

  /**
   * Keeps the failure, such as a stream read error, as the cause.
   */
  public ContentEmitException(String message, Throwable cause) {
    super(message, cause);
  }
}
