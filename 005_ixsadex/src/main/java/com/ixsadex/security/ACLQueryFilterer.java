/*
 * Base for Solr plugins that build a SecurityFilter from a user and their groups; the default init
 * ignores its NamedList settings.
 */
package com.ixsadex.security;

import com.ixsadex.common.models.SecurityFilter;

import java.util.Set;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.util.plugin.NamedListInitializedPlugin;

public abstract class ACLQueryFilterer implements NamedListInitializedPlugin {

  @Override
  public void init(NamedList namedList) {}

  public abstract SecurityFilter buildFilter(Set<String> groupsForUser, String user);

}
