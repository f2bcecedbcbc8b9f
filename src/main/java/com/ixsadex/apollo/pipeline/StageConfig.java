package com.ixsadex.apollo.pipeline;

/**
 * The configuration of one pipeline stage.
 */
public interface StageConfig {

  String getId();

  String getType();
}
