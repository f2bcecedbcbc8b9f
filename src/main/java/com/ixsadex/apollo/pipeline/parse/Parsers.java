package com.ixsadex.apollo.pipeline.parse;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The parsers that documents' raw content can be parsed with, by id. Every id is served by the
 * text parser: it reads the content as text in the context's character set (UTF-8 when none is
 * given) into the body field of one document.
 */
public class Parsers {

  public static final String BODY_FIELD = "body_t";

  public ParsingComponent getParsingComponent(String parserId) {
    return (in, ctx, emitter, errorHandler, closeStream) -> {
      try {
        PipelineDocument doc = new PipelineDocument(ctx.getAbsoluteResourceName());
        doc.setField(BODY_FIELD, new String(in.readAllBytes(), charsetOf(ctx)));
        emitter.emit(doc, ctx);
      } catch (IOException | RuntimeException e) {
        ctx.addAttribute(ParserContext.ERROR_CLASS, e.getClass().getName());
        ctx.addAttribute(ParserContext.ERROR_MESSAGE, e.getMessage());
        errorHandler.handle(e, ctx);
      } finally {
        if (closeStream) {
          in.close();
        }
      }
    };
  }

  private static Charset charsetOf(ParserContext ctx) {
    return ctx.getCharset().filter(Charset::isSupported).map(Charset::forName).orElse(StandardCharsets.UTF_8);
  }
}
