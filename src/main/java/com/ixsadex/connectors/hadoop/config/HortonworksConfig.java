/*
 * Hortonworks connector configuration that takes its settings from HadoopConfig and adds only a
 * title constant and the schema annotation's metadata.
 */
package com.ixsadex.connectors.hadoop.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(type = "hadoop-connector", title = "Hortonworks", description = "Connector for using a Hadoop cluster to process documents and forward them to Solr for indexing. This " +
                                                                       "uses a Hadoop job jar to pass arguments to Hadoop for processing with MapReduce.")
public class HortonworksConfig extends HadoopConfig {
  /**
   * Same string as the annotation title and the name HortonworksType passes to its superclass.
   */
  public static final String TITLE = "Hortonworks";
}
