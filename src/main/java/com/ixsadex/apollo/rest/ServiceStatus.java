/*
 * Holds a service's status level and name with a list of messages that can grow: the constructor
 * copies the messages it is given, and addMessage appends more afterwards.
 */
package com.ixsadex.apollo.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a service, with the messages it gave about it.
 */
public class ServiceStatus {

  public enum Status {
    ok, warning, error
  }

  private final Status status;
  private final String name;
  private final List<String> messages = new ArrayList<>();

  public ServiceStatus(Status status, String name, List<String> messages) {
    this.status = status;
    this.name = name;
    // A null message list leaves the status with no messages instead of failing.
    if (messages != null) {
      this.messages.addAll(messages);
    }
  }

  public void addMessage(String message) {
    messages.add(message);
  }

  public Status getStatus() {
    return status;
  }

  public String getName() {
    return name;
  }

  public List<String> getMessages() {
    return messages;
  }
}
