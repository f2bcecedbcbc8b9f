/*
 * Builds the schema property descriptors that datasource configs share for commit on finish,
 * access verification and initial field mapping, each tagged with the advanced hint and the false
 * flag.
 */
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.supplier.CommitOnFinishDefaultValueSupplier;
import com.ixsadex.connectors.config.supplier.VerifyAccessDefaultValueSupplier;

public class BaseCommonProps extends Annotations.SchemaPropertyRefFactory {

  public static Annotations.SchemaProperty getCommitOnFinish() {
    // The default is not a literal; the supplier class reads commit_on_finish from the datasource
    // defaults group, so the shown default follows Defaults rather than this code.
    return Annotations.newSchemaProperty("commit_on_finish", "Solr commit on finish",
        "Set to true for a request to be sent to Solr after the last batch has been fetched to commit the documents to the index.",
        null, CommitOnFinishDefaultValueSupplier.class, null, false, "advanced");
  }

  public static Annotations.SchemaProperty getVerifyAccess() {
    // Verify access takes its default the same way, through a supplier that reads the datasource
    // defaults group.
    return Annotations.newSchemaProperty("verify_access", "Validate access",
        "Set to true to require successful connection to the filesystem before saving this datasource.",
        null, VerifyAccessDefaultValueSupplier.class, null, false, "advanced");
  }

  public static Annotations.SchemaProperty getInitialFieldMapping() {
    // No supplier class is passed here, so this property carries no computed default, unlike the
    // other two.
    return Annotations.newSchemaProperty("initial_mapping", "Initial field mapping",
        "Provides mapping of fields before documents are sent to an index pipeline.", null, null, false, "advanced");
  }
}
