/*
 * Collects one job's events in a single History. Each add turns its details into a map and its
 * throwable into a RESTError, then records a HistoryEvent with the current time and the data
 * source id set at that moment.
 */
package com.ixsadex.connectors.events;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * The events (mostly errors) of one job, reported with its status.
 */
public class ConnectorEvents {

  private final History history = new History();
  /**
   * Events added before setDataSourceId is called carry a null data source id.
   */
  private String dataSourceId;

  public void setDataSourceId(String dataSourceId) {
    this.dataSourceId = dataSourceId;
  }

  /**
   * Details are given as key, value pairs.
   */
  public void add(String type, String status, Throwable t, Object... details) {
    Map<String, Object> detailsMap = null;
    // Details come in key, value pairs, and a trailing key without a value is dropped: ("path",
    // "/a", "size") gives {path=/a}. Fewer than two details give a null map.
    if (details != null && details.length > 1) {
      detailsMap = new HashMap<>();
      for (int i = 0; i + 1 < details.length; i += 2) {
        detailsMap.put(String.valueOf(details[i]), details[i + 1]);
      }
    }
    add(type, status, detailsMap, t);
  }

  public void add(String type, String status, Map<String, Object> details, Throwable t) {
    RESTError error = null;
    // A RESTError is kept as it is; any other throwable is wrapped as an internal server error.
    if (t instanceof RESTError) {
      error = (RESTError) t;
    } else if (t != null) {
      error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, t);
    }
    history.addEvent(new HistoryEvent(new Date(), null, dataSourceId, type, status, details, error));
  }

  public List<HistoryEvent> getEvents() {
    return history.getEvents();
  }
}
