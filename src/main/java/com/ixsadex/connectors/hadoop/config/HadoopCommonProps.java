/*
 * Supplies the shared schema entry for the Hadoop job arguments list, which `HadoopConfig`
 * references rather than declaring inline.
 */
package com.ixsadex.connectors.hadoop.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class HadoopCommonProps extends Annotations.SchemaPropertyRefFactory {
  public static final String MAPPER_ARGS = "mapper_args";
  public static final String MAPPER_ARGS_TITLE = "Job Jar arguments";
  public static final String MAPPER_ARGS_DESC = "Parameters for the Hadoop job.";

  /**
   * Declares `mapper_args` as not required, with an empty array as its default.
   */
  public static Annotations.SchemaProperty getMapperArgs() {
    return Annotations.newSchemaProperty(MAPPER_ARGS, MAPPER_ARGS_TITLE, MAPPER_ARGS_DESC, null, null, false, new String[0]);
  }
}
