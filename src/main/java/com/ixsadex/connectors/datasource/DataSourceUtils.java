/*
 * Reads the path and pattern properties of a data source and formats skip and failure messages
 * that name the collection, data source and URI. It also stamps pipeline documents with data
 * source details taken from the pipeline context, under field names that Defaults gives in the
 * connectors group.
 */
package com.ixsadex.connectors.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.pipeline.PipelineUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DataSourceUtils {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private DataSourceUtils() {
  }

  public static String getPath(DataSource ds) {
    Object path = ds.getProperty("path");
    // The path is trimmed, and a missing property gives null rather than an empty string.
    return path != null ? path.toString().trim() : null;
  }

  public static List<String> getIncludePattern(DataSource ds) {
    return getList(ds, "include_paths");
  }

  public static List<String> getExcludePattern(DataSource ds) {
    return getList(ds, "exclude_paths");
  }

  /**
   * A list property, given as a list or as the text of a JSON array.
   */
  private static List<String> getList(DataSource ds, String name) {
    Object value = ds.getProperty(name);
    // A missing property gives an immutable empty list; the other branches return a new ArrayList.
    if (value == null) {
      return Collections.emptyList();
    }
    List<String> res = new ArrayList<>();
    // Collection elements are turned to text one by one, so a null element becomes "null".
    if (value instanceof Collection) {
      for (Object o : (Collection<?>) value) {
        res.add(String.valueOf(o));
      }
      return res;
    }
    String text = value.toString().trim();
    if (text.isEmpty()) {
      return res;
    }
    // Text that parses as a JSON array is split into its elements: ["a", 1] gives "a" and "1".
    // Text that does not parse, such as *.txt, throws and is kept as a single entry.
    try {
      for (Object o : MAPPER.readValue(text, List.class)) {
        res.add(String.valueOf(o));
      }
    } catch (IOException e) {
      res.add(text);
    }
    return res;
  }

  public static String msgDocSkipped(String collection, DataSource ds, String uri, String reason) {
    return String.format("Document skipped: collection=%s, datasource=%s, uri=%s: %s", collection, ds.getId(), uri, reason);
  }

  public static String msgDocFailed(String collection, DataSource ds, String uri, String reason) {
    return String.format("Document failed: collection=%s, datasource=%s, uri=%s: %s", collection, ds.getId(), uri, reason);
  }

  /**
   * Marks the document with the data source, its type, pipeline, collection and batch, under the
   * field names that the defaults give.
   */
  public static void applyContext(PipelineDocument doc, Context ctx) {
    DataSource ds = (DataSource) ctx.get(PipelineUtils.DATA_SOURCE);
    // Nothing is stamped when the context has no data source or when the document carries
    // commands.
    if (ds == null || !doc.getCommands().isEmpty()) {
      return;
    }
    setField(doc, Defaults.DATA_SOURCE_ID_FIELD_KEY, ds.getId());
    setField(doc, Defaults.DATA_SOURCE_TYPE_FIELD_KEY, ds.getType());
    setField(doc, Defaults.DATA_SOURCE_PIPELINE_FIELD_KEY, ds.getPipeline());
    setField(doc, Defaults.DATA_SOURCE_COLLECTION_FIELD_KEY, ds.getCollection());
    setField(doc, Defaults.BATCH_ID_FIELD_KEY, ctx.getString(PipelineUtils.BATCH_ID));
  }

  private static void setField(PipelineDocument doc, String key, String value) {
    String field = Defaults.INSTANCE.getString(Defaults.Group.connectors, key);
    // A key with no field name in Defaults, or a null value, is skipped rather than set.
    if (field != null && value != null) {
      doc.setField(field, value);
    }
  }
}
