/*
 * Keeps events in the order added, under a lock; reads hand out copies, so iteration never sees
 * later additions.
 */
package com.ixsadex.apollo.common.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The events of one item, oldest first.
 */
public class History implements Iterable<HistoryEvent> {

  private final List<HistoryEvent> events = new ArrayList<>();

  public History() {
  }

  /**
   * Copies the given list, so later changes to it don't reach this history.
   */
  public History(List<HistoryEvent> events) {
    this.events.addAll(events);
  }

  public synchronized void addEvent(HistoryEvent event) {
    events.add(event);
  }

  public synchronized List<HistoryEvent> getEvents() {
    return new ArrayList<>(events);
  }

  @Override
  public Iterator<HistoryEvent> iterator() {
    return getEvents().iterator();
  }
}
