/*
 * Turns a remote pipeline's stats map into increments on ConnectorMetrics counters. The map holds
 * a "stages" list, where each entry names its stage under "stage" and carries a name-to-count map
 * under "counters". It also holds an "other" map from group name to such a count map. Each count
 * is added to the named counter, so feeding the same stats twice doubles the totals.
 */
package com.ixsadex.connectors.pipeline;

import com.google.common.base.Strings;
import com.ixsadex.connectors.metrics.ConnectorMetrics;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePipelineStatsHelper {

  private static final Logger logger = LoggerFactory.getLogger(RemotePipelineStatsHelper.class);
  public static final String STAGES = "stages";
  public static final String OTHER = "other";
  public static final String STAGE = "stage";
  public static final String COUNTERS = "counters";
  private ConnectorMetrics metrics;

  public RemotePipelineStatsHelper(ConnectorMetrics metrics) {
    this.metrics = metrics;
  }

  @SuppressWarnings("unchecked")
  public void processCounters(Map<String, Object> stats) {

    if(stats == null) {
      logger.warn("No stats to process");
      return;
    }

    List<Map<String, Object>> stages = (List<Map<String, Object>>) stats.get(STAGES);
    Map<String, Map<String, Integer>> others = (Map<String, Map<String, Integer>>) stats.get(OTHER);

    stages.forEach(stageData -> processStage(stageData));
    others.forEach((key, value) -> processOther(key, value));
  }

  private void processStage(Map<String, Object> stageData) {

    String stageTypeAndStageName = (String) stageData.get(STAGE);
    // Stages with a null or empty name are skipped with a warning, as are stages with no counters.
    if(Strings.isNullOrEmpty(stageTypeAndStageName)) {
      logger.warn("No stage type and name found");
      return;
    }

    // Example: stage "parser" with counters {success=3} increments the counter
    // "stage.parser.status.success" by 3.
    String counterPrefix = "stage." + stageTypeAndStageName + ".status.";

    Map<String, Integer> counters = (Map<String, Integer>) stageData.get(COUNTERS);

    if(counters == null || counters.isEmpty()) {
      logger.warn("No counters found for stage: [{}]", stageTypeAndStageName);
      // nothing to do here
      return;
    }

    for(Map.Entry<String, Integer> currentCounter: counters.entrySet()) {
      String counterName = counterPrefix + currentCounter.getKey();
      Integer counterValue = currentCounter.getValue();
      logger.debug("Adding counter: [{}], value: [{}]", counterName, counterValue);
      metrics.counter(counterName).inc(counterValue); // doing this instead of getAndSet. any reason why not to do this?
    }
  }


  private void processOther(String otherCounterName, Map<String, Integer> otherCounters) {
    // A group with no name is skipped whole, along with all of its counts.
    if(Strings.isNullOrEmpty(otherCounterName)) {
      logger.warn("No counter name found");
      return;
    }

    for(Map.Entry<String, Integer> currentOtherCounter: otherCounters.entrySet()) {
      // Example: other entry "docs" with {indexed=5} increments the counter "docs.indexed" by 5.
      String counterName = otherCounterName + "." + currentOtherCounter.getKey();
      Integer counterValue = currentOtherCounter.getValue();
      logger.debug("Adding counter: [{}], value: [{}]", counterName, counterValue);
      metrics.counter(counterName).inc(counterValue);
    }
  }
}
