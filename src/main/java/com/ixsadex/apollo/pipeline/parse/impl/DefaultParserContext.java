/*
 * Implements ParserContext as an ordered map from attribute name to a list of values. The typed
 * setters keep a single value per key, or clear the key on null, while addAttribute appends. The
 * getters return the first value as text. Keys starting with "_" count as internal:
 * forEachNonInternal hides them, and a copy made from another implementation never has them.
 */
package com.ixsadex.apollo.pipeline.parse.impl;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

public class DefaultParserContext implements ParserContext {

  private static final String INTERNAL_PREFIX = "_";

  /**
   * Insertion order keeps the attribute order stable for forEachNonInternal and for copies.
   */
  private final Map<String, List<Object>> attributes = new LinkedHashMap<>();

  /**
   * A context with the attributes that the other one has now.
   */
  public static DefaultParserContext copyOf(ParserContext other) {
    // From a DefaultParserContext, every attribute is copied, internal ones included, into new
    // lists, so the two never share a value list. From any other context only the non-internal
    // attributes are copied.
    DefaultParserContext copy = new DefaultParserContext();
    if (other instanceof DefaultParserContext) {
      ((DefaultParserContext) other).attributes.forEach((key, values) -> copy.attributes.put(key, new ArrayList<>(values)));
    } else {
      other.forEachNonInternal((key, values) -> values.forEach(v -> copy.addAttribute(key, v)));
    }
    return copy;
  }

  /**
   * Removing before adding leaves exactly one value, and a null value simply clears the key.
   */
  private void set(String key, Object value) {
    attributes.remove(key);
    if (value != null) {
      addAttribute(key, value);
    }
  }

  private Optional<String> first(String key) {
    List<Object> values = attributes.get(key);
    // The first value is turned into text with String.valueOf, whatever type it was stored as.
    return values == null || values.isEmpty() ? Optional.empty() : Optional.of(String.valueOf(values.get(0)));
  }

  /**
   * The short name is the part after the last '/', so "a/b/c.txt" gives "c.txt". A name without
   * '/' is kept whole, since lastIndexOf returns -1.
   */
  @Override
  public void setInitialResourceName(String name) {
    set("absolute_resource_name", name);
    set("resource_name", name == null ? null : name.substring(name.lastIndexOf('/') + 1));
  }

  /**
   * This and setContentType write the same key, so the later call wins.
   */
  @Override
  public void setInitialContentType(String contentType) {
    set("content_type", contentType);
  }

  @Override
  public void setContentType(String contentType) {
    set("content_type", contentType);
  }

  /**
   * The leading underscore marks this key and the next few as internal.
   */
  @Override
  public void setRawDocId(String rawDocId) {
    set("_raw_doc_id", rawDocId);
  }

  @Override
  public void setCollectionId(String collectionId) {
    set("_collection_id", collectionId);
  }

  @Override
  public void setIndexingPipelineId(String pipelineId) {
    set("_pipeline_id", pipelineId);
  }

  @Override
  public void setParserId(String parserId) {
    set("_parser_id", parserId);
  }

  @Override
  public void setCharset(String charset) {
    set("charset", charset);
  }

  @Override
  public String getAbsoluteResourceName() {
    return first("absolute_resource_name").orElse(null);
  }

  @Override
  public String getResourceName() {
    return first("resource_name").orElse(null);
  }

  @Override
  public Optional<String> getContentType() {
    return first("content_type");
  }

  @Override
  public Optional<String> getCharset() {
    return first("charset");
  }

  @Override
  public Optional<Integer> getRecordNumber() {
    // No setter here writes "record_number", so it comes only through addAttribute. Text that is
    // not a number makes Integer.valueOf throw.
    return first("record_number").map(Integer::valueOf);
  }

  @Override
  public void addAttribute(String key, Object value) {
    // Unlike set, this keeps the earlier values.
    attributes.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  @Override
  public void forEachNonInternal(BiConsumer<String, List<?>> consumer) {
    attributes.forEach((key, values) -> {
      if (!key.startsWith(INTERNAL_PREFIX)) {
        consumer.accept(key, values);
      }
    });
  }
}
