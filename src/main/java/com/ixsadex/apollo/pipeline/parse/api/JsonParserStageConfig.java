package com.ixsadex.apollo.pipeline.parse.api;

import java.util.List;

/**
 * The settings of the JSON parser stage, which makes one document of a JSON object.
 */
public class JsonParserStageConfig extends ParserStageConfig {

  /**
   * Whether the items of an array become the values of one field, or fields of their own, one per
   * index (name.0, name.1, ...).
   */
  public enum ListHandling { MULTIVALUED, INDEXED }

  private final String idField;
  private final boolean flatten;
  private final boolean skipNulls;
  private final List<String> excludedFields;
  private final ListHandling listHandling;

  /**
   * @param idField the field whose value is the document's id; none when null
   * @param flatten whether nested objects become fields named by their path (a.b); otherwise they
   *        are kept as JSON text
   * @param skipNulls whether null values are left out
   * @param excludedFields fields (by their path) that are left out
   */
  public JsonParserStageConfig(String id, String idField, boolean flatten, boolean skipNulls,
      List<String> excludedFields, ListHandling listHandling, ErrorHandling errorHandling) {
    super(id, errorHandling);
    this.idField = idField;
    this.flatten = flatten;
    this.skipNulls = skipNulls;
    this.excludedFields = excludedFields;
    this.listHandling = listHandling;
  }

  public String getIdField() {
    return idField;
  }

  public boolean isFlatten() {
    return flatten;
  }

  public boolean isSkipNulls() {
    return skipNulls;
  }

  public List<String> getExcludedFields() {
    return excludedFields;
  }

  public ListHandling getListHandling() {
    return listHandling;
  }
}
