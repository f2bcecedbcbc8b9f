/*
 * Describes the Twitter search connector type to the access-type base class. Its title,
 * description and schema all come from TwitterSeachConfig, and it claims any input that either the
 * Twitter search or the Twitter stream suggestion checker accepts.
 */
package com.ixsadex.connectors.twitter.search;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.connectors.twitter.BaseTwitterAccessType;

public class TwitterAccessType extends BaseTwitterAccessType {

  public TwitterAccessType() {
    super(TwitterSeachConfig.DESCRIPTION, TwitterSeachConfig.TITLE);
  }

  @Override
  protected void addConnectorSpecificSchema() {
  }

  @Override
  public boolean canHandleInput(String input) {
    // Either checker matching is enough, so stream-style input is also routed to this type.
    return Suggester.DataSourceSuggestionChecker.TWITTER_SEARCH.test(input)
      || Suggester.DataSourceSuggestionChecker.TWITTER_STREAM.test(input);
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(TwitterSeachConfig.class);
  }
}
