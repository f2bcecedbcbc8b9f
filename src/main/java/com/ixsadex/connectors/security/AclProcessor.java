/*
 * Contract for turning a set of principals into a SecurityFilter that restricts search results.
 */
package com.ixsadex.connectors.security;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Set;

public interface AclProcessor {

    SecurityFilter buildSearchFilter(Set<Principal> principals);
}
