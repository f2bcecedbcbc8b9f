package com.ixsadex.apollo.pipeline.index.config.transform;

public class FieldMappingException extends Exception {

  public FieldMappingException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
