package com.ixsadex.apollo.pipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * The pipelines of the service by id; each is created on first use by the factory it is given.
 */
public class PipelineManager<T> {

  private final Map<String, Pipeline<T>> pipelines = new ConcurrentHashMap<>();
  private final BiFunction<String, Map<String, Object>, Pipeline<T>> factory;

  public PipelineManager(BiFunction<String, Map<String, Object>, Pipeline<T>> factory) {
    this.factory = factory;
  }

  /**
   * Null when the factory makes no pipeline of that id.
   */
  public Pipeline<T> getOrCreatePipeline(String id, Map<String, Object> config) {
    return pipelines.computeIfAbsent(id, key -> factory.apply(key, config));
  }
}
