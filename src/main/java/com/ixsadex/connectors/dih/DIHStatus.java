package com.ixsadex.connectors.dih;

import java.util.Map;

/**
 * The outcome of one import, read from the status messages of the data import handler.
 */
public class DIHStatus {

  public enum Status { COMPLETED, ABORTED, FAILED }

  private final Status status;
  private final String error;
  private final Map<String, Object> messages;

  /**
   * @param error the message of the exception that ended the import, if any
   */
  public DIHStatus(Map<String, Object> messages, String error) {
    this.messages = messages;
    // This picks the first key containing "failed" in any case; without an exception message, that
    // key's text becomes the error.
    String failure = messages.keySet().stream().filter(key -> key.toLowerCase().contains("failed")).findFirst()
        .orElse(null);
    // "Aborted" takes precedence over both an exception and a failed key.
    if (messages.containsKey("Aborted")) {
      status = Status.ABORTED;
    } else if (error != null || failure != null) {
      status = Status.FAILED;
    } else {
      status = Status.COMPLETED;
    }
    this.error = error != null ? error : failure;
  }

  public Status getStatus() {
    return status;
  }

  public String getError() {
    return error;
  }

  @Override
  public String toString() {
    return "DIHStatus " + status + (error == null ? "" : " (" + error + ")") + ": " + messages;
  }
}
