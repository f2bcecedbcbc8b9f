/*
 * Carries one event's times, service, type, status and free-form details as public fields that
 * Jackson reads and writes. The error is left out of JSON both ways and unknown properties are
 * skipped on reading, so an event read back has a null error.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One event in the history of an item, such as one run of a data source.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryEvent {

  public Date startTime;
  public Date endTime;
  public String service;
  public String type;
  public String status;
  public Map<String, Object> details;
  @JsonIgnore
  public RESTError error;

  public HistoryEvent() {
  }

  public HistoryEvent(Date startTime, Date endTime, String service, String type, String status,
      Map<String, Object> details, RESTError error) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.service = service;
    this.type = type;
    this.status = status;
    this.details = details;
    this.error = error;
  }

  /**
   * Makes the details map on first use, so an event built without details can still take entries.
   */
  public void addDetail(String key, Object value) {
    if (details == null) {
      details = new HashMap<>();
    }
    details.put(key, value);
  }

  public String getErrorMessage() {
    // Null when there is no error, which includes any event read back from JSON.
    return error != null ? error.getMessage() : null;
  }

  @Override
  public String toString() {
    return "HistoryEvent [service=" + service + ", type=" + type + ", status=" + status + ", details=" + details
        + (error != null ? ", error=" + error.getMessage() : "") + "]";
  }
}
