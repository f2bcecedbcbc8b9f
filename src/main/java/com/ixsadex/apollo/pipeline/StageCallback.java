package com.ixsadex.apollo.pipeline;

/**
 * Told of each document that a pipeline stage emits or fails on.
 */
public interface StageCallback<T> {

  void onStageEmit(T message, Context context, String stageId, StageConfig stageConfig, boolean isLast);

  void onStageError(T message, Context context, String stageId, StageConfig stageConfig, Throwable t);
}
