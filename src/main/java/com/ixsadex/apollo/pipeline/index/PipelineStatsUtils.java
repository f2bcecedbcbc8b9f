package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;

import java.util.List;
import java.util.Map;

/**
 * Builds the pipeline part of a job's status from its metric counters and events.
 */
public class PipelineStatsUtils {

  private PipelineStatsUtils() {
  }

  /**
   * Counters are grouped per stage, in the order of the stage list, with the rest under "other".
   */
  public static Map<String, Object> extractPipelineStats(MetricRegistry registry, List<String> stages,
      List<HistoryEvent> events) {
    ConnectorsCallback callback = new ConnectorsCallback(null, registry);
    callback.setPipelineStages(stages);
    Map<String, Object> stats = callback.getPipelineStats();
    stats.put("events", events);
    return stats;
  }
}
