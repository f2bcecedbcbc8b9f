/*
 * Receives a parsing failure together with the parser context it occurred in.
 */
package com.ixsadex.apollo.pipeline.parse.api;

public interface ErrorHandler {

  void handle(Exception e, ParserContext ctx);
}
