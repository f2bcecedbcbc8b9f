package com.ixsadex.apollo.pipeline.parse;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The parsers that documents' raw content can be parsed with, by id. Every id is served by the
 * text parser: it reads the content as text in the context's character set (UTF-8 when none is
 * given) into the body field of one document; an HTML page gives its title, its text and the
 * links of its anchors.
 */
public class Parsers {

  public static final String BODY_FIELD = "body_t";
  public static final String TITLE_FIELD = "title_t";
  public static final String LINKS_FIELD = "links_ss";

  private static final Set<String> HTML_TYPES = Set.of("text/html", "application/xhtml+xml");

  public ParsingComponent getParsingComponent(String parserId) {
    return (in, ctx, emitter, errorHandler, closeStream) -> {
      try {
        PipelineDocument doc = new PipelineDocument(ctx.getAbsoluteResourceName());
        String text = new String(in.readAllBytes(), charsetOf(ctx));
        if (ctx.getContentType().filter(HTML_TYPES::contains).isPresent()) {
          Document page = Jsoup.parse(text, ctx.getAbsoluteResourceName());
          doc.setField(TITLE_FIELD, page.title());
          doc.setField(BODY_FIELD, page.body() == null ? page.text() : page.body().text());
          doc.addFields(LINKS_FIELD, page.select("a[href]").eachAttr("abs:href"));
        } else {
          doc.setField(BODY_FIELD, text);
        }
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
