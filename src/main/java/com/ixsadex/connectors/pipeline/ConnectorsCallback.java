/*
 * Collects metrics and history events for one data source's pipeline run. Stage callbacks
 * increment counters in a MetricRegistry, which is a fresh one when none is supplied, and errors
 * are recorded as HistoryEvents wrapped as RESTError where needed. getPipelineStats groups the
 * counters by stage and kind, lists stages in the order given to setPipelineStages, and returns
 * them together with the event history.
 */
package com.ixsadex.connectors.pipeline;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple callback implementation.
 */
public class ConnectorsCallback implements StageCallback<PipelineDocument> {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectorsCallback.class);

  private MetricRegistry registry;
  private History history;
  private String dsId;
  /**
   * Replaced as a whole by setPipelineStages and handed out only as an unmodifiable view.
   */
  private List<String> pipelineStages = new LinkedList<>();

  public ConnectorsCallback(String dsId) {
    this(dsId, null);
  }

  public ConnectorsCallback(String dsId, MetricRegistry registry) {
    this.dsId = dsId;
    if (registry == null) {
      this.registry = new MetricRegistry();
    } else {
      this.registry = registry;
    }
    this.history = new History();
  }
  
  public MetricRegistry getMetricRegistry() {
    return registry;
  }

  public void setPipelineStages(List<String> pipelineStages) {
    this.pipelineStages.clear();
    if (pipelineStages != null) {
      this.pipelineStages.addAll(pipelineStages);
    }
  }
  
  public List<String> getPipelineStages() {
    return Collections.unmodifiableList(pipelineStages);
  }
  
  public void addEvent(String type, String status, Throwable t, Object... details) {
    HashMap<String, Object> detailsMap = null;
    if (details != null && details.length > 0) {
      detailsMap = new HashMap<String, Object>();
      // details must alternate key and value with an even length; ("docId", "42") becomes
      // {docId=42}, and an odd length would read past the end of the array.
      for (int i = 0; i < details.length; i += 2) {
        detailsMap.put(String.valueOf(details[i]), details[i + 1]);
      }
    }
    addEvent(type, status, detailsMap, t);
  }
  
  public void addEvent(String type, String status, Map<String, Object> details, Throwable t) {
    // The event is stamped with the current time; a Throwable that is not a RESTError is wrapped
    // as an internal server error with the General code.
    HistoryEvent e = new HistoryEvent(new Date(), null, dsId, type, status, details, null);
    if (t != null) {
      if (t instanceof RESTError) {
        e.error = (RESTError)t;
      } else {
        e.error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, t);
      }
    }
    history.addEvent(e);
  }

  /**
   * Returns the same registry as getMetricRegistry.
   */
  public MetricRegistry getRegistry() {
    return registry;
  }
  
  public History getHistory() {
    return history;
  }

  public Map<String, Object> getPipelineStats() {
    Map<String, Counter> c = registry.getCounters();
    Map<String, Object> stats = new LinkedHashMap<>();
    // make a copy of the stage list
    String[] stages = pipelineStages.toArray(new String[0]);
    if (c != null) {
      // extract stage id, status and value pairs
      // "stage.$stageId.status.(processed|errors)"
      // "pipeline.$status"
      // "context.$status"
      LinkedHashMap<String, Map<String, Object>> perId = new LinkedHashMap<>();

      List<String> names = new ArrayList<>(c.keySet());
      for (String name : names) {
        String id, key;
        if (name.startsWith("stage.")) {
          // "stage.X::s1.status.processed" splits into id "stage.X::s1" and key "processed", where
          // 8 is the length of ".status."; a stage name without ".status." falls under id "stage".
          int idx = name.indexOf(".status.");
          if (idx != -1) {
            id = name.substring(0, idx);
            key = name.substring(idx + 8);
          } else {
            id = "stage";
            key = name.substring(6);
          }
        } else if (name.startsWith("pipeline.")) {
          id = "pipeline";
          key = name.substring(9);
        } else if (name.startsWith("context.")) {
          id = "context";
          key = name.substring(8);
        } else {
          id = "other";
          key = name;
        }
        Map<String, Object> vals = perId.get(id);
        if (vals == null) {
          vals = new LinkedHashMap<>();
          perId.put(id, vals);
        }
        Counter counter = c.get(name);
        vals.put(key, counter.getCount());
      }
      List<Map<String, Object>> ordered = new ArrayList<>();
      for (String ps : stages) {
        // Matched ids are removed, so each counter group appears only once; a listed stage without
        // counters gets no "counters" entry, and unmatched groups such as "stage.X" from
        // onStageError stay in "other".
        Map<String, Object> v = perId.remove("stage." + ps);
        LinkedHashMap<String, Object> st = new LinkedHashMap<>();
        st.put("stage", ps);
        if (v != null) {
          st.put("counters", v);
        }
        ordered.add(st);
      }
      stats.put("stages", ordered);
      stats.put("other", perId);
    }
    LinkedHashMap<String, Object> res = new LinkedHashMap<>();
    res.put("stats", stats);
    res.put("events", history.getEvents());
    return res;
  }

  @Override
  public void onStageEmit(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, boolean isLast) {
    // The last stage's emit is counted as pipeline completion instead of a processed count for
    // that stage.
    if (isLast) {
      registry.counter("pipeline.complete").inc();
    } else {
      registry.counter("stage." + stageConfig.getType() + "::" + stageId + ".status.processed").inc();
    }
  }

  @Override
  public void onStageError(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, Throwable t) {
    registry.counter("stage." + stageConfig.getType() + ".status.errors").inc();
    addEvent(stageConfig.getType(), "error", t, "docId", message.getId());
    LOG.warn("Error in " + stageConfig.getType() + ", docId=" + message.getId(), t);
  }

  /**
   * Events are ignored.
   */
  public void onStageEvent(Object event) {
  }
}
