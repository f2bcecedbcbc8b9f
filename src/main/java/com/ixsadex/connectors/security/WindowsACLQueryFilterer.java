package com.ixsadex.connectors.security;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Filters by Windows ACLs, indexed as "WINA" + SID for the SIDs that an entry allows and "WIND" +
 * SID for those it denies: a document passes when, in each of the fields, one of the user's SIDs
 * is allowed and none is denied. A user with no SIDs sees nothing.
 */
public class WindowsACLQueryFilterer extends ACLQueryFilterer {

  public static final String ALLOW_PREFIX = "WINA";
  public static final String DENY_PREFIX = "WIND";

  @Override
  public SecurityFilter buildFilter(Set<String> tags, String... searchFields) {
    if (tags.isEmpty()) {
      return new SecurityFilter("-*:*");
    }
    StringBuilder filter = new StringBuilder();
    for (String field : searchFields) {
      // Each field adds "+field:(WINA… OR …) -field:(WIND… OR …)". With no searchFields the filter
      // is an empty string.
      filter.append(filter.length() == 0 ? "" : " ")
          .append('+').append(field).append(":(").append(terms(ALLOW_PREFIX, tags)).append(") ")
          .append('-').append(field).append(":(").append(terms(DENY_PREFIX, tags)).append(')');
    }
    return new SecurityFilter(filter.toString());
  }

  private static String terms(String prefix, Set<String> sids) {
    // Prefix and SID are escaped together so that query syntax characters, such as the dashes in a
    // SID, are read literally.
    return sids.stream().map(sid -> ClientUtils.escapeQueryChars(prefix + sid)).collect(Collectors.joining(" OR "));
  }
}
