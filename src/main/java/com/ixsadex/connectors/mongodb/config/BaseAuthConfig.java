/*
 * Supplies the shared schema property for an auth config id, which other config classes pull in
 * through @SchemaPropertyRef on this class, as CredentialProps does for its id field.
 */
package com.ixsadex.connectors.mongodb.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class BaseAuthConfig extends Annotations.SchemaPropertyRefFactory {
  public static final String CONFIG_ID = "id";
  public static final String ID_TITLE = "Auth Config id";
  public static final String ID_DESC = "Auth Config id ";

  public static Annotations.SchemaProperty getId() {
    return Annotations.newSchemaProperty(
        BaseAuthConfig.CONFIG_ID,
        BaseAuthConfig.ID_TITLE,
        BaseAuthConfig.ID_DESC,
        null,
        null,
        false,
        "hidden");
  }
}
