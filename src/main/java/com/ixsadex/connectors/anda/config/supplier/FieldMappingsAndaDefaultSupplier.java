/*
 * Builds the starting field-mapping setup for the "Anda" source. getInitialFieldMapping wraps the
 * fixed rule list from getDefaultFieldMappingRules in a FieldMappingConfig, and each rule MOVEs
 * one source field to a suffixed target name.
 */
package com.ixsadex.connectors.anda.config.supplier;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingException;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.connectors.config.supplier.FieldMappingsBaseSupplier;

import java.util.ArrayList;
import java.util.List;

import static com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule.Operation.MOVE;

/**
 * Supplies initial {@link FieldMappingRule}s for Anda.
 */
@SuppressWarnings("unused")
public class FieldMappingsAndaDefaultSupplier extends FieldMappingsBaseSupplier {

  public FieldMappingConfig getInitialFieldMapping() {
    List<FieldMappingRule> rules = new ArrayList<>();

    // Both methods build new lists on every call, so a caller that edits the returned rules does
    // not change later results.
    rules.addAll(getDefaultFieldMappingRules());

    return new FieldMappingConfig("Anda", rules, null);
  }

  public List<FieldMappingRule> getDefaultFieldMappingRules() {
    List<FieldMappingRule> rules = new ArrayList<>();
    // The FieldMappingRule constructor can throw the checked FieldMappingException, so the whole
    // batch is guarded here.
    try {
      // Each rule pairs a source field with its target, for example charSet to charSet_s; the
      // suffix varies by rule (_s, _dt, _l).
      rules.add(new FieldMappingRule("charSet", "charSet_s", MOVE));
      rules.add(new FieldMappingRule("fetchedDate", "fetchedDate_dt", MOVE));
      rules.add(new FieldMappingRule("lastModified", "lastModified_dt", MOVE));
      // Unlike the others, the target is not just the source name plus a suffix: signature becomes
      // dedupeSignature_s.
      rules.add(new FieldMappingRule("signature", "dedupeSignature_s", MOVE));
      rules.add(new FieldMappingRule("length", "length_l", MOVE));
      rules.add(new FieldMappingRule("mimeType", "mimeType_s", MOVE));
      rules.add(new FieldMappingRule("parent", "parent_s", MOVE));
      rules.add(new FieldMappingRule("owner", "owner_s", MOVE));
      rules.add(new FieldMappingRule("group", "group_s", MOVE));

    } catch (FieldMappingException ex) {
      // THIS SHOULD NEVER HAPPEN
      throw new IllegalStateException("One of the default field mapping rules is invalid: " + ex.getMessage());
    }

    // Rules come back in the order they were added.
    return rules;
  }
}
