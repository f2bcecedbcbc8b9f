/*
 * Holds a field-mapping stage's rules and applies them to a document in place. Each rule, in list
 * order, is tried against every field name; a match moves, copies or deletes that field's values
 * through the private apply. The names that were matched and the targets they wrote are recorded,
 * and the optional unmapped rule then handles every other field. Names starting with "_lw_" are
 * skipped unless internal-field mapping is allowed.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The configuration of a field-mapping stage: rules applied in order to the fields of each
 * document, and a rule for the fields that no rule matched (they are kept when there is none).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldMappingConfig implements StageConfig {

  public static final String TYPE = "field-mapping";

  private final String id;
  private final List<FieldMappingRule> mappings;
  private final FieldMappingRule unmapped;
  private final boolean internalFieldsMappingAllowed;

  /**
   * This constructor leaves internal fields out of every mapping.
   */
  public FieldMappingConfig(String id, List<FieldMappingRule> mappings, FieldMappingRule unmapped) {
    this(id, mappings, unmapped, false);
  }

  @JsonCreator
  public FieldMappingConfig(@JsonProperty("id") String id, @JsonProperty("mappings") List<FieldMappingRule> mappings,
      @JsonProperty("unmapped") FieldMappingRule unmapped,
      @JsonProperty("internalFieldsMappingAllowed") boolean internalFieldsMappingAllowed) {
    this.id = id;
    // A null rule list becomes an empty one, so apply needs no null check.
    this.mappings = mappings == null ? Collections.emptyList() : mappings;
    this.unmapped = unmapped;
    this.internalFieldsMappingAllowed = internalFieldsMappingAllowed;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  public List<FieldMappingRule> getMappings() {
    return mappings;
  }

  public FieldMappingRule getUnmapped() {
    return unmapped;
  }

  public boolean isInternalFieldsMappingAllowed() {
    return internalFieldsMappingAllowed;
  }

  /**
   * Applies the rules to the document's fields. Fields whose names start with "_lw_" are left alone
   * unless internal fields may be mapped.
   */
  public void apply(PipelineDocument doc) {
    // Holds source names and non-delete targets, so the unmapped rule leaves them alone.
    List<String> matched = new ArrayList<>();
    for (FieldMappingRule rule : mappings) {
      for (String name : doc.getAllFieldNames()) {
        Matcher m = rule.getSourcePattern().matcher(name);
        if (isMappable(name) && m.matches()) {
          matched.add(name);
          // With source "(.*)_s" and target "$1_t", the field "title_s" maps to "title_t". Because
          // matches() matched the whole name, replaceFirst rewrites all of it.
          String target = rule.getTarget() == null ? null : m.replaceFirst(rule.getTarget());
          if (target != null && rule.getOperation() != FieldMappingRule.Operation.DELETE) {
            matched.add(target);
          }
          apply(doc, name, target, rule.getOperation());
        }
      }
    }
    if (unmapped != null) {
      for (String name : doc.getAllFieldNames()) {
        if (isMappable(name) && !matched.contains(name)) {
          // The pattern "^(.*)$" captures the whole name as $1. A target of "$1_x" on field "a"
          // gives "a_x".
          String target = unmapped.getTarget() == null ? null : name.replaceFirst("^(.*)$", unmapped.getTarget());
          apply(doc, name, target, unmapped.getOperation());
        }
      }
    }
  }

  private boolean isMappable(String name) {
    return internalFieldsMappingAllowed || !name.startsWith("_lw_");
  }

  private static void apply(PipelineDocument doc, String name, String target, FieldMappingRule.Operation operation) {
    // A target equal to the source is skipped, which keeps a MOVE onto itself from deleting the
    // field.
    if (operation == null || operation == FieldMappingRule.Operation.KEEP || name.equals(target)) {
      return;
    }
    // The values are read before any removal, so MOVE still has them to add to the target.
    List<Object> values = doc.getFieldValues(name);
    // MOVE and DELETE remove the source field, while COPY keeps it.
    if (operation != FieldMappingRule.Operation.COPY) {
      doc.removeFields(name);
    }
    // Values are appended to whatever the target already holds.
    if (operation != FieldMappingRule.Operation.DELETE && target != null) {
      doc.addFields(target, values);
    }
  }

  @Override
  public String toString() {
    return "FieldMappingConfig [id=" + id + ", mappings=" + mappings + ", unmapped=" + unmapped + "]";
  }
}
