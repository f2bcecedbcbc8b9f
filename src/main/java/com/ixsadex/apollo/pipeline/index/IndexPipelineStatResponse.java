package com.ixsadex.apollo.pipeline.index;

import java.util.Map;

/**
 * The counters that an index pipeline service returns for a batch it indexed.
 */
public class IndexPipelineStatResponse {

  private Map<String, Object> stats;

  public Map<String, Object> getStats() {
    return stats;
  }

  public void setStats(Map<String, Object> stats) {
    this.stats = stats;
  }
}
