package com.ixsadex.connectors.solr.supplier;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.connectors.config.supplier.FieldMappingsBaseSupplier;

import java.util.ArrayList;
import java.util.List;

/**
 * Configure moving of _version_ to external_version_s field for the default Solr configuration.
 */
public class FieldMappingsSolrDefaultSupplier extends FieldMappingsBaseSupplier {
    /**
     * Builds a new rule list on each call, so callers never share one mutable list.
     */
    @Override
    public FieldMappingConfig getInitialFieldMapping() {
        List<FieldMappingRule> rules = new ArrayList<>();

        // move _version_ field to external_version_s
        rules.add(new FieldMappingRule("_version_", "external_version_s", FieldMappingRule.Operation.MOVE));

        // The third argument is passed as null; "lucid.solr" names this config, and the rule list
        // holds only the single _version_ move.
        return new FieldMappingConfig("lucid.solr", rules,
                null
        );
    }
}
