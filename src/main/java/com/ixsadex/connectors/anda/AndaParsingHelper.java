package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.connectors.utils.ParsingHelper;

import crawler.common.Content;

import java.util.Collections;

/**
 * Puts what a parser found out about a resource on the crawled content, as {@link ParsingHelper}
 * does on documents.
 */
public class AndaParsingHelper {

  /**
   * Added to every field set by assignParserMetadataFields, under this hint name.
   */
  public static final String NAME_FINALIZED_HINT = "name_finalized";

  private AndaParsingHelper() {
  }

  /**
   * Only the first value of each primary parser field is kept.
   */
  public static void assignParserMetadataFields(ParserContext context, Content content) {
    context.forEachNonInternal((key, values) -> {
      String suffix = ParsingHelper.PRIMARY_PARSER_FIELDS.get(key);
      // Keys with no primary-parser suffix, and keys with a null or empty value list, are skipped.
      if (null != suffix && null != values && !values.isEmpty()) {
        String name = ParsingHelper.createParserFieldName(key, suffix);
        content.set(name, values.get(0));
        content.addFieldHints(name, Collections.singleton(NAME_FINALIZED_HINT));
      }
    });
  }
}
