/*
 * Keeps each item's events as one JSON array in a ZooKeeper node at /history/<service>/<item>. An
 * add reads the whole array, appends, trims it to the newest MAX_EVENTS and writes it back, while
 * reads load the array and filter it in memory. A missing node counts as an empty history, so
 * reading or clearing an unknown item succeeds. The synchronized methods order calls within this
 * object only.
 */
package com.ixsadex.apollo.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * The history of items in ZooKeeper: per service, one node per item holding its latest events.
 */
@Singleton
public class HistoryStore {

  public static final String ROOT = "/history";
  public static final int MAX_EVENTS = 100;

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final CuratorFramework curator;

  @Inject
  public HistoryStore(CuratorComponent curator) {
    this.curator = curator.getCurator();
  }

  private static String path(String service, String item) {
    return ROOT + "/" + service + "/" + item;
  }

  public List<String> listAllItems(String service) throws IOException {
    try {
      // The children of the service node are the item names; with no service node the list is
      // empty.
      return curator.getChildren().forPath(ROOT + "/" + service);
    } catch (KeeperException.NoNodeException e) {
      return Collections.emptyList();
    } catch (Exception e) {
      throw new IOException("Could not list the history of " + service, e);
    }
  }

  /**
   * The item's events that started at or after the given time (all when null), the last ones at
   * most (all when 0).
   */
  public History getItemHistory(String service, String item, Date since, int limit) throws IOException {
    List<HistoryEvent> events = new ArrayList<>();
    for (HistoryEvent e : read(service, item)) {
      // With a since date, events without a start time are dropped, and one starting exactly at
      // since is kept.
      if (since == null || (e.startTime != null && !e.startTime.before(since))) {
        events.add(e);
      }
    }
    if (limit > 0 && events.size() > limit) {
      // Keeps the newest from the end: of 10 matching events, limit 3 keeps the 8th to 10th.
      events = events.subList(events.size() - limit, events.size());
    }
    return new History(events);
  }

  public synchronized void addItemHistory(String service, String item, HistoryEvent event) throws IOException {
    List<HistoryEvent> events = new ArrayList<>(read(service, item));
    events.add(event);
    // Drops the oldest first: with 100 stored, adding one drops the first, so a node holds at most
    // MAX_EVENTS.
    if (events.size() > MAX_EVENTS) {
      events = events.subList(events.size() - MAX_EVENTS, events.size());
    }
    try {
      byte[] bytes = MAPPER.writeValueAsBytes(events);
      // The first event of an item creates its node and any missing parents; later ones overwrite
      // the data without a version check.
      if (curator.checkExists().forPath(path(service, item)) == null) {
        curator.create().creatingParentsIfNeeded().forPath(path(service, item), bytes);
      } else {
        curator.setData().forPath(path(service, item), bytes);
      }
    } catch (Exception e) {
      throw new IOException("Could not save the history of " + item, e);
    }
  }

  public synchronized void clearItemHistory(String service, String item) throws IOException {
    try {
      // Deletes only this item's node; a missing node is not an error.
      curator.delete().forPath(path(service, item));
    } catch (KeeperException.NoNodeException e) {
      return;
    } catch (Exception e) {
      throw new IOException("Could not clear the history of " + item, e);
    }
  }

  private List<HistoryEvent> read(String service, String item) throws IOException {
    try {
      return MAPPER.readValue(curator.getData().forPath(path(service, item)), new TypeReference<List<HistoryEvent>>() { });
    } catch (KeeperException.NoNodeException e) {
      return Collections.emptyList();
    } catch (IOException e) {
      // Jackson's IOException passes through unchanged; other Curator failures are wrapped with
      // the item's name.
      throw e;
    } catch (Exception e) {
      throw new IOException("Could not read the history of " + item, e);
    }
  }
}
