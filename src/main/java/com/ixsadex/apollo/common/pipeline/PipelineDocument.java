/*
 * Builds and edits documents for the index pipeline. Fields keep the order of their first value,
 * each name keeping its values in the order added; hints per field name are kept apart from the
 * values, and commands stay in the order added. The factory methods make documents that carry only
 * commands, such as a commit or a delete by id or by query. No method synchronizes.
 */
package com.ixsadex.apollo.common.pipeline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A document on its way to the index: an id, fields with one or more values each, optional raw
 * content, hints for the pipeline stages, and the commands (delete, commit) it carries.
 */
public class PipelineDocument implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;
  private final Map<String, List<PipelineField>> fields = new LinkedHashMap<>();
  private final Map<String, Collection<String>> hints = new LinkedHashMap<>();
  private final List<Command> commands = new ArrayList<>();
  private byte[] content;

  public PipelineDocument() {
  }

  public PipelineDocument(String id) {
    this.id = id;
  }

  /**
   * The field and hint lists are copied per name, but the PipelineField objects, the commands and
   * the content array are shared with the original.
   */
  public PipelineDocument(PipelineDocument other) {
    this.id = other.id;
    other.fields.forEach((name, values) -> fields.put(name, new ArrayList<>(values)));
    other.hints.forEach((name, values) -> hints.put(name, new ArrayList<>(values)));
    this.commands.addAll(other.commands);
    this.content = other.content;
  }

  public static PipelineDocument newDocument(String id) {
    return new PipelineDocument(id);
  }

  /**
   * Has no id and no fields, only the commit command.
   */
  public static PipelineDocument newCommit() {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand(Command.COMMAND_COMMIT);
    return doc;
  }

  /**
   * The id goes in the delete's "id" parameter; with commit, the commit command comes after the
   * delete in the command list.
   */
  public static PipelineDocument newDelete(String id, boolean commit) {
    PipelineDocument doc = new PipelineDocument(id);
    doc.addCommand(Command.DELETE, Collections.singletonMap("id", id));
    if (commit) {
      doc.addCommand(Command.COMMAND_COMMIT);
    }
    return doc;
  }

  /**
   * Has no id; the query goes in the "query" parameter, optionally followed by a commit.
   */
  public static PipelineDocument newDeleteByQuery(String query, boolean commit) {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand(Command.DELETE_QUERY, Collections.singletonMap("query", query));
    if (commit) {
      doc.addCommand(Command.COMMAND_COMMIT);
    }
    return doc;
  }

  /**
   * The name of a metadata field: the prefix, the name and any further parts, joined with '_'.
   */
  public static String metadataKey(String prefix, String name, String... parts) {
    // For example, metadataKey("meta", "title", "en") gives "meta_title_en", and with no parts
    // "meta_title".
    StringBuilder sb = new StringBuilder(prefix).append('_').append(name);
    for (String part : parts) {
      sb.append('_').append(part);
    }
    return sb.toString();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public byte[] getContent() {
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public boolean hasField(String name) {
    return fields.containsKey(name);
  }

  public Object getFirstFieldValue(String name) {
    List<PipelineField> values = fields.get(name);
    // Null for a missing field, for an empty value list and for a stored null value alike.
    return values == null || values.isEmpty() ? null : values.get(0).getValue();
  }

  public List<Object> getFieldValues(String name) {
    List<Object> res = new ArrayList<>();
    // A missing field gives an empty list, not null.
    for (PipelineField f : fields.getOrDefault(name, Collections.emptyList())) {
      res.add(f.getValue());
    }
    return res;
  }

  public Set<String> getAllFieldNames() {
    // A copy in insertion order, so the document can be changed while the result is iterated.
    return new LinkedHashSet<>(fields.keySet());
  }

  public Set<String> getFieldNames() {
    return getAllFieldNames();
  }

  public Map<String, List<PipelineField>> getFields() {
    // The live map: changes through it change the document.
    return fields;
  }

  /**
   * Every value of every field, each as one field.
   */
  public List<PipelineField> getFlattenedFields() {
    List<PipelineField> flattened = new ArrayList<>();
    // Values come out grouped by field in field order, so a=[1,2] and b=[3] give a=1, a=2, b=3.
    fields.values().forEach(flattened::addAll);
    return flattened;
  }

  public List<PipelineField> removeFields(String name) {
    // Returns the removed values, or null when there was no such field; the field's hints stay.
    return fields.remove(name);
  }

  public void setField(String name, Object value) {
    // Removing first replaces every earlier value with this single one; hints are left as they
    // are.
    fields.remove(name);
    addField(name, value);
  }

  public void addField(String name, Object value) {
    addField(new PipelineField(name, value));
  }

  /**
   * Adds the value, and the hints to those of the field.
   */
  public void addField(String name, Object value, String[] fieldHints) {
    addField(name, value);
    // The value is added before the hints, and the hints are appended, so a hint given twice is
    // kept twice.
    hints.computeIfAbsent(name, k -> new ArrayList<>()).addAll(Arrays.asList(fieldHints));
  }

  public void addField(PipelineField field) {
    // The field's own name picks the list, so it is found under getName().
    fields.computeIfAbsent(field.getName(), k -> new ArrayList<>()).add(field);
  }

  public void addFields(String name, Collection<?> values) {
    for (Object value : values) {
      addField(name, value);
    }
  }

  public Collection<String> getHints(String name) {
    // Null, not empty, for a field without hints; the collection returned is the live one.
    return hints.get(name);
  }

  public void setHints(String name, Collection<String> values) {
    // Replaces the field's hints with a copy of the given values.
    hints.put(name, new ArrayList<>(values));
  }

  public void addHints(String name, Collection<String> values) {
    hints.computeIfAbsent(name, k -> new ArrayList<>()).addAll(values);
  }

  public List<Command> getCommands() {
    // The live list; commands added to it are carried by the document.
    return commands;
  }

  public void addCommand(Command command) {
    commands.add(command);
  }

  public void addCommand(String name, Map<String, ?> params) {
    commands.add(new Command(name, params));
  }

  @Override
  public String toString() {
    return "PipelineDocument [id=" + id + ", fields=" + fields.values() + (commands.isEmpty() ? "" : ", commands=" + commands) + "]";
  }
}
