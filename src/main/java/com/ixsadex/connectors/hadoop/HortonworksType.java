/*
 * Declares the Hortonworks variant of a Hadoop connector type, giving its display name,
 * configuration schema and module name.
 */
package com.ixsadex.connectors.hadoop;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.hadoop.config.HortonworksConfig;

public class HortonworksType extends HadoopType {
  protected HortonworksType() {
    super("Hortonworks");
  }

  @Override
  public ObjectType getSchema() {
    // The schema is built from the HortonworksConfig class rather than written by hand.
    return SchemaGenerator.processObject(HortonworksConfig.class);
  }

  @Override
  public String getModule() {
    return "lucid.hadoop-hortonworks";
  }
}
