/*
 * Base for Solr plugins that return a user's ACL tags; the default init ignores its NamedList
 * settings.
 */
package com.ixsadex.security;

import java.util.Set;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.util.plugin.NamedListInitializedPlugin;

public abstract class ACLTagProvider implements NamedListInitializedPlugin {

  public abstract Set<String> getACLTagsForUser(String user);

  @Override
  public void init(NamedList namedList) {}

}
