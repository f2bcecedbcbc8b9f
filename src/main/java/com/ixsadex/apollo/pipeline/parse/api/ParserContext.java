package com.ixsadex.apollo.pipeline.parse.api;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * What a parser knows of the resource it parses, and what it found out about it.
 */
public interface ParserContext {

  String ERROR_CLASS = "error_class";
  String ERROR_MESSAGE = "error_message";

  void setInitialResourceName(String name);

  void setInitialContentType(String contentType);

  /**
   * The content type that the parser found out.
   */
  void setContentType(String contentType);

  void setRawDocId(String rawDocId);

  void setCollectionId(String collectionId);

  void setIndexingPipelineId(String pipelineId);

  void setParserId(String parserId);

  void setCharset(String charset);

  String getAbsoluteResourceName();

  /**
   * The last part of the resource's name.
   */
  String getResourceName();

  Optional<String> getContentType();

  Optional<String> getCharset();

  /**
   * The number of the record that the parser is at, in a resource of many records.
   */
  Optional<Integer> getRecordNumber();

  void addAttribute(String key, Object value);

  /**
   * Each attribute with its values, but for the ones kept for the parser's own use.
   */
  void forEachNonInternal(BiConsumer<String, List<?>> consumer);
}
