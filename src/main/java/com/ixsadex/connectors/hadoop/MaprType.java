package com.ixsadex.connectors.hadoop;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.hadoop.config.MaprConfig;

// This is just a place holder for the Mapr version of the plugin.
public class MaprType extends HadoopType
{
	protected MaprType() {
		super("Mapr");
	}

	@Override
	public ObjectType getSchema() {
		// The schema comes from MaprConfig, so this type shares HadoopConfig's fields and takes
		// its title from MaprConfig.TITLE.
		return SchemaGenerator.processObject(MaprConfig.class);
	}

	@Override
	public String getModule() {
		// The module id names the Mapr plugin rather than the generic Hadoop one.
		return "lucid.hadoop-mapr";
	}
}
