package com.ixsadex.connectors.twitter;

import com.ixsadex.connectors.common.models.DataSourceType;

/**
 * The data source types of the Twitter connectors, in the category "Social".
 */
public abstract class BaseTwitterAccessType extends DataSourceType {

  /**
   * Every subclass gets the fixed category "Social". Only the description and the title vary.
   */
  protected BaseTwitterAccessType(String typeDescription, String title) {
    super("Social", typeDescription, title);
  }
}
