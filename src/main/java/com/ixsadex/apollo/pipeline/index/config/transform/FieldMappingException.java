package com.ixsadex.apollo.pipeline.index.config.transform;

/**
 * A field mapping that is not valid.
 */
public class FieldMappingException extends RuntimeException {

  public FieldMappingException(String message) {
    super(message);
  }

  public FieldMappingException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
