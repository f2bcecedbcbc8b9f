package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns raw content into documents.
 */
public interface ParsingComponent {

  /**
   * @param closeStream whether the parser closes the stream when it is done
   */
  void parse(InputStream in, ParserContext ctx, DocumentEmitter emitter, ErrorHandler errorHandler,
      boolean closeStream) throws IOException;

  /**
   * Whether one of the component's parsers takes the resource of the context.
   */
  default boolean hasMatchingParser(ParserContext ctx) {
    return true;
  }

  default void parse(InputStream in, ParserContext ctx, DocumentEmitter emitter, ErrorHandler errorHandler)
      throws IOException {
    parse(in, ctx, emitter, errorHandler, true);
  }
}
