package com.ixsadex.connectors.security;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Set;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.util.plugin.NamedListInitializedPlugin;

/**
 * Abstract class intended to establish a contract for sub-classes
 * to use in order to provide the logic for creating a filter string
 * to apply to search queries. This class provides a way to filter
 * search queries by ACL
 */
public abstract class ACLQueryFilterer implements NamedListInitializedPlugin {

  /**
   * Init method that is empty by default for implementers, but overriding classes
   * can use it to set properties before initializing other methods.
   */
  @Override
  public void init(NamedList args) {

  }

  /**
   * Builds the filter string to apply to a query. The filter created will be used against a field that drives
   * security checks, or it may be used against some other field based on for example business rules.
   *
   * @param tags Set of Strings representing tags that will be used to make specification on whether certain documents
   *             should be added as part of the query or not.
   * @param searchFields Fields on which to create the tag filters.
   * @return SecurityFilter object representing the built query filter string to use in the query.
   */
  abstract public SecurityFilter buildFilter(Set<String> tags, String... searchFields);

}
