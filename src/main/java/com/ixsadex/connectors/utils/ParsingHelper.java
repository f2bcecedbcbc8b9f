/*
 * Builds parser contexts and copies parser metadata onto pipeline documents. newContext fills a
 * DefaultParserContext with the resource name, media type, raw document id, collection, pipeline
 * and parser ids. assignParserMetadataFields walks the context's non-internal entries. For each
 * key listed in PRIMARY_PARSER_FIELDS, it writes the first value to the document under a parser
 * metadata key built from that key and its mapped suffix.
 */
package com.ixsadex.connectors.utils;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.connectors.pipeline.DocumentHelper;

import java.util.Map;

public class ParsingHelper {

  public static ParserContext newContext(
    String absoluteResourceName,
    String mediaType,
    String rawDocumentId,
    String collectionId,
    String pipelineId,
    String parserId)
  {
    ParserContext ctx = new DefaultParserContext();
    ctx.setInitialResourceName(absoluteResourceName);
    ctx.setInitialContentType(resolveMediaType(mediaType));
    ctx.setRawDocId(rawDocumentId);
    ctx.setCollectionId(collectionId);
    ctx.setIndexingPipelineId(pipelineId);
    ctx.setParserId(parserId);
    return ctx;
  }

  /**
   * The "parser" prefix, the name and the suffixes are all passed to PipelineDocument.metadataKey,
   * which builds the key.
   */
  public static String createParserFieldName(String name, String... suffix) {
    return PipelineDocument.metadataKey("parser", name, suffix);
  }

  /**
   * Lists which parser keys get copied to documents, each mapped to the suffix given to
   * createParserFieldName; any key not listed here is never copied.
   */
  public static final Map<String, String> PRIMARY_PARSER_FIELDS =
      new ImmutableMap.Builder<String, String>()
          .put("content_type", "s")
          .put("charset", "s")
          .put("id", "s")
          .put("record_number", "l")
          .put("line_number", "l")
          .put("diagnostic_id", "s")
          .put("parsing_depth", "i")
          .put("resource_name", "s")
          .put("absolute_resource_name", "s")
          .put("unknown", "s")
          .put("type", "s")
          .put("last_modified", "dt")
          .put("owner", "s")
          .put("group", "s")
          .put("permissions", "s")
          .put(ParserContext.ERROR_CLASS, "s")
          .put(ParserContext.ERROR_MESSAGE, "s")
          .put("not_parseable_cause", "s")
          .put("container_resource_name", "s")
          .build();


  public static void assignParserMetadataFields(PipelineDocument doc, ParserContext pc) {
    pc.forEachNonInternal(
        (k, vs) -> {
          String suffix = PRIMARY_PARSER_FIELDS.get(k);
          // Keys that are not listed, and null or empty value lists, are skipped. Only the first
          // value is kept: "charset" with values [a, b] writes a to
          // createParserFieldName("charset", "s").
          if (suffix != null && vs != null && !vs.isEmpty()) {
            DocumentHelper.setFieldWithHints(
                doc, createParserFieldName(k, suffix), vs.get(0), "name_finalized");
          }
        });
  }

  private static String resolveMediaType(String mediaType) {
    // A null or empty media type falls back to "application/octet-stream"; any other string, such
    // as "text/plain", is returned unchanged.
    return (mediaType == null || mediaType.isEmpty()) ? "application/octet-stream" : mediaType;
  }

}
