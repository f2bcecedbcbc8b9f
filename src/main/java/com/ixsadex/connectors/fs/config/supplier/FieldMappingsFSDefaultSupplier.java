/*
 * Builds the FS connector's initial field mapping from two MOVE rules, taking fetch_time to
 * fetch_time_dt and ds:description to description, and wraps them in a config labelled FS.
 */
package com.ixsadex.connectors.fs.config.supplier;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.connectors.config.supplier.FieldMappingsBaseSupplier;

import java.util.ArrayList;
import java.util.List;

public class FieldMappingsFSDefaultSupplier extends FieldMappingsBaseSupplier {
  public FieldMappingConfig getInitialFieldMapping() {
    List<FieldMappingRule> rules = new ArrayList<>();
    // Each rule pairs a source field name with a target field name, and the list keeps insertion
    // order.
    rules.add(new FieldMappingRule("fetch_time", "fetch_time_dt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("ds:description", "description", FieldMappingRule.Operation.MOVE));

    return new FieldMappingConfig("FS", rules, null);
  }
}
