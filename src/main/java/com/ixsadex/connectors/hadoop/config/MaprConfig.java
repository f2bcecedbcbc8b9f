package com.ixsadex.connectors.hadoop.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

// This is just a place holder for the Mapr version of the plugin.
@Annotations.Schema(type = "hadoop-connector", title = MaprConfig.TITLE,
		                   description = "Connector for using a Hadoop cluster to process documents and forward them to Solr for indexing. This uses a Hadoop job jar to pass arguments to Hadoop for processing with MapReduce.")
public class MaprConfig extends HadoopConfig {
	/**
	 * Used both as the schema title and, as "Mapr", matches the name passed by MaprType.
	 */
	public static final String TITLE = "Mapr";
}
