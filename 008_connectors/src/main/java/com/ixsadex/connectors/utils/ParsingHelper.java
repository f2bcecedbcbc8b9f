/*
 * Builds parser contexts and copies parser metadata from a context back onto a pipeline document.
 * newContext fills a DefaultParserContext with the resource name, content type and identifiers
 * before parsing; assignParserMetadataFields later walks that context's non-internal entries and
 * writes the primary ones as document fields.
 */
package com.ixsadex.connectors.utils;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.connectors.pipeline.DocumentHelper;

public class ParsingHelper {

    public static ParserContext newContext(String absoluteResourceName, String mediaType, String rawDocumentId, String collectionId, String pipelineId, String parserId) {
        ParserContext ctx = new DefaultParserContext();
        ctx.setInitialResourceName(absoluteResourceName);
        // A null or empty media type is replaced with application/octet-stream by
        // resolveMediaType.
        ctx.setInitialContentType(resolveMediaType(mediaType));
        ctx.setRawDocId(rawDocumentId);
        ctx.setCollectionId(collectionId);
        ctx.setIndexingPipelineId(pipelineId);
        ctx.setParserId(parserId);
        return ctx;
    }

    public static String createParserFieldName(String name, String... suffix) {
        return PipelineDocument.metadataKey("parser", name, suffix);
    }

    public static void assignParserMetadataFields(PipelineDocument doc, ParserContext pc) {
        pc.forEachNonInternal((key, values) -> {
            // Only keys listed in PRIMARY_PARSER_FIELDS are copied, and the mapped value becomes
            // the field-name suffix.
            String suffix = (String) ParserContext.PRIMARY_PARSER_FIELDS.get(key);
            if (suffix != null && values != null && !values.isEmpty()) {
                // Only the first value of each key is written; null or empty value lists are
                // skipped.
                DocumentHelper.setFieldWithHints(doc, createParserFieldName(key, suffix), values.get(0), "name_finalized");
            }
        });
    }

    private static String resolveMediaType(String mediaType) {
        if (mediaType == null || mediaType.isEmpty()) {
            return "application/octet-stream";
        } else {
            return mediaType;
        }
    }

}
