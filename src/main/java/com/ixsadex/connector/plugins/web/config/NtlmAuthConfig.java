/*
 * Extends the basic-auth settings with the NTLM domain and workstation, each a string copied under
 * the legacy keys domain and workstation.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface NtlmAuthConfig extends BasicAuthConfig {
  /**
   * Interface fields are implicitly static final compile-time constants, which lets them serve as
   * the annotation values below.
   */
  String DOMAIN_TITLE = "Domain";
  String DOMAIN_DESC = "The NTLM Domain";
  String WORKSTATION_TITLE = "Workstation";
  String WORKSTATION_DESC = "The NTLM Workstation name";

  @SchemaAnnotations.Property(
      title = DOMAIN_TITLE,
      description = DOMAIN_DESC,
      order = 6,
      hints = {"v1LegacyId:domain"})
  @SchemaAnnotations.StringSchema
  String domain();

  @SchemaAnnotations.Property(
      title = WORKSTATION_TITLE,
      description = WORKSTATION_DESC,
      order = 7,
      hints = {"v1LegacyId:workstation"})
  @SchemaAnnotations.StringSchema
  String workstation();
}
