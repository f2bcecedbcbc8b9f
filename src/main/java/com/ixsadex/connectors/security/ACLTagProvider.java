package com.ixsadex.connectors.security;

import java.util.Set;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.util.plugin.NamedListInitializedPlugin;

/**
 * Abstract class for providing a list of tags specifying a user's
 * permissions to a resource
 */
public abstract class ACLTagProvider implements NamedListInitializedPlugin {

  /**
   * Retrieve the complete list of tags representing access
   * control tags for a user.
   * @param userTags String representing the tags for a given user
   * @return Set<String> with all the tag names for the user
   */
  abstract public Set<String> getACLTagsForUser(String userTags);

  /**
   * Init method that is empty by default for implementers, but overriding classes
   * can use it to set properties before initializing other methods
   */
  @Override
  public void init(NamedList args) {

  }
}
