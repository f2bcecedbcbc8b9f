package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes what a parser stage finds: documents, streams to parse further, and errors.
 */
public interface Emitter {

  void emitStream(InputStream stream, ParserContext context) throws IOException;

  void emitDocument(PipelineDocument document, ParserContext context);

  void emitError(IOException parsingException, ParserContext context);
}
