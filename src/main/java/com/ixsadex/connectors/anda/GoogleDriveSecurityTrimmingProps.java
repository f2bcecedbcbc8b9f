/*
 * Declares only fields, whose annotations form the schema. The values are read by key from the
 * data source's map, so each name string, not the field name, is what must stay stable.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * Schema of the security trimming settings of a Google Drive data source, the map
 * "enable_security_trimming" that GoogleDriveSecurityFilter and AndaConnector read.
 */
public class GoogleDriveSecurityTrimmingProps {

  @Annotations.SchemaProperty(name = "f.fs.defaultDomain", title = "Default domain",
      description = "The domain of users whose name has none, such as 'company.example' for 'jane.doe'.")
  private String defaultDomain;

  @Annotations.SchemaProperty(name = "f.fs.applyGroupSecurityFiltering", title = "Apply group security filtering",
      description = "Set to true to also admit what the user's Google groups may read, listed with the Admin SDK "
          + "Directory API (this needs a service account email).", defaultValue = "false")
  private Boolean applyGroupSecurityFiltering;

  /**
   * Caching is on by default, so by default a user's filter is kept for the expiration time below.
   */
  @Annotations.SchemaProperty(name = "security_filter_cache", title = "Cache security filters",
      description = "Set to true to keep each user's security filter for the expiration time.", defaultValue = "true")
  private Boolean securityFilterCache;

  /**
   * The minimum of 0 rejects negative times but allows 0; the default of 7200 seconds is two
   * hours.
   */
  @Annotations.SchemaProperty(name = "cache_expiration_time", title = "Cache expiration time",
      description = "Time in seconds to keep a user's security filter.", defaultValue = "7200")
  @Annotations.IntegerProperty(minimum = 0)
  private Integer cacheExpirationTime;
}
