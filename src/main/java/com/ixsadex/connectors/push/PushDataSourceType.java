/*
 * Registers the push data source type, using PushConfig's category, description and title. Its
 * schema is generated from PushConfig's annotations. It recognizes input through the PUSH
 * suggestion check but never proposes a configuration.
 */
package com.ixsadex.connectors.push;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;

public class PushDataSourceType extends DataSourceType {

  protected PushDataSourceType() {
    super(PushConfig.CATEGORY, PushConfig.TYPE_DESCRIPTION, PushConfig.TITLE);
  }

  @Override
  protected void addConnectorSpecificSchema() {
  }

  @Override
  public boolean canHandleInput(String input) {
    // Whether input looks like a push source is decided entirely by the shared Suggester check.
    return Suggester.DataSourceSuggestionChecker.PUSH.test(input);
  }

  @Override
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    // No configuration is suggested from input; callers get null.
    return null;
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(PushConfig.class);
  }

}
