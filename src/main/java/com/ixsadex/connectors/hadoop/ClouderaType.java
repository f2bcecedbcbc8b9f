/*
 * Describes the Cloudera variant of the Hadoop connector: its display name, its configuration
 * schema and its module identifier.
 */
package com.ixsadex.connectors.hadoop;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.hadoop.config.ClouderaConfig;

public class ClouderaType extends HadoopType {

  protected ClouderaType() {
    super("Cloudera");
  }

  @Override
  public ObjectType getSchema() {
    // Builds the schema from the ClouderaConfig class on every call rather than caching it.
    return SchemaGenerator.processObject(ClouderaConfig.class);
  }

  @Override
  public String getModule() {
    return "lucid.hadoop-cloudera";
  }
}
