/*
 * Receives each document that a parsing component produces, together with its context.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

public interface DocumentEmitter {

  void emit(PipelineDocument doc, ParserContext ctx);
}
