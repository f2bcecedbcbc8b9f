package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

/**
 * One NTLM row: a basic-auth row with the Windows domain and workstation.
 */
public class NtlmAuthConfig extends BasicAuthConfig {

  /**
   * Neither field has a default or a required flag, so either one may be null.
   */
  @SchemaProperty(name = "domain", title = "Domain", description = "The Windows domain of the user")
  @StringProperty
  private String domain;

  /**
   * This is a plain string with no format rule.
   */
  @SchemaProperty(name = "workstation", title = "Workstation", description = "The workstation name to log in from")
  @StringProperty
  private String workstation;
}
