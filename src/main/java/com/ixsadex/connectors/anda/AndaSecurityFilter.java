/*
 * Plugin contract, matched to data sources by type name, that builds a SecurityFilter for a
 * subject using a supplied cache.
 */
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

public interface AndaSecurityFilter {

  SecurityFilter buildSecurityFilter(DataSource dataSource, Subject subject, Cache<String, SecurityFilter> cache)
      throws Exception;

  String getTypeName();

  default void init() {
  }
}
