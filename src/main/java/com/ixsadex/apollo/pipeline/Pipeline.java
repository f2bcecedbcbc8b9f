package com.ixsadex.apollo.pipeline;

import java.util.List;

/**
 * A chain of stages that documents are sent through.
 */
public interface Pipeline<T> {

  String getId();

  void start() throws Exception;

  void send(T message, Context context) throws Exception;

  List<StageConfig> getStages();
}
