/*
 * Declares the shared "initial_mapping" schema property, an advanced field-mapping setting built
 * with FieldMappingsSolrDefaultSupplier, which SolrConfig's Solr properties reference for their
 * initial field mapping.
 */
package com.ixsadex.connectors.solr;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.solr.supplier.FieldMappingsSolrDefaultSupplier;

public class SolrCommonProps extends Annotations.SchemaPropertyRefFactory {
  public static Annotations.SchemaProperty getInitialFieldMapping() {
    return Annotations.newSchemaProperty("initial_mapping", "Initial field mapping",
      "Provides mapping of fields before documents are sent to an index pipeline.", null,
      FieldMappingsSolrDefaultSupplier.class, null, false, new String[] {"advanced"});
  }
}
