/*
 * Declares the Cloudera connector configuration, which adds no settings of its own to
 * HadoopConfig, only schema metadata: a type, title and description.
 */
package com.ixsadex.connectors.hadoop.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(type = "hadoop-connector", title = ClouderaConfig.TITLE,
    description = "Connector for using a Hadoop cluster to process documents and forward them to Solr for indexing. This uses a Hadoop job jar to pass " +
        "arguments to Hadoop for processing with MapReduce."
)
public class ClouderaConfig extends HadoopConfig {

  /**
   * The class's schema annotation reads its title from this constant.
   */
  public static final String TITLE = "Cloudera";
}
