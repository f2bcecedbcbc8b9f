/*
 * Keeps each data source's run history in a HistoryStore, and keeps in memory a running total of
 * runs, crawl time and counters built from that history. It also passes checkpoint calls straight
 * through to a CheckpointStore. When the service is ready, init replays every stored history event
 * through aggregate to rebuild the totals. After that, addHistory saves a new event and adds it to
 * the same totals, and removeHistory clears both. Errors from RESTError and ItemStoreException are
 * logged and swallowed, so callers get empty results or null instead of those exceptions.
 */
package com.ixsadex.connectors;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.utils.StringUtils;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class DataSourceHistory {

  private static final Logger LOG = LoggerFactory.getLogger(DataSourceHistory.class);

  /**
   * These are keys in every counter map. total_time holds the sum of crawl_stopped minus
   * crawl_started, in milliseconds, taken from Date.getTime.
   */
  public static final String totalRuns = "total_runs";
  public static final String totalTime = "total_time";
  /**
   * This service name is the namespace for every history read, write and clear in this class.
   */
  private static final String versionedServiceName = Version.getServiceNameWithVersion("connectors");

  /**
   * Maps a data source key to its mutable counter map. Each inner map starts as initEmptyItem and
   * is then updated only through aggregate.
   */
  public Map<String, Map<String, Object>> cumulativeHistory = new HashMap<>();
  private HistoryStore store;
  private CheckpointStore cStore;

  @Inject
  public DataSourceHistory(HistoryStore store, CheckpointStore cStore) {
    this.store = store;
    this.cStore = cStore;
  }

  @WhenReady
  public void init(HistoryStore store, CheckpointStore cstore) {
    // we need to go through all of the history stored in the store
    // and initialize the cumulative history field
    initCumulativeHistory();
  }

  /**
   * Rebuilds the totals from stored events. A null item list leaves the totals empty. A store
   * error part way through stops the loop, so items already processed keep their totals and later
   * ones have none.
   */
  private void initCumulativeHistory() {
    try {
      // retrieve all items that have history
      List<String> items = store.listAllItemHistory(versionedServiceName);
      if (items == null)
        return;
      for (String item: items) {
        // get the history for the current data source
        History h = store.getItemHistory(versionedServiceName, item);
        // aggregate it
        for (HistoryEvent he: h) {
          // details holds the same info map that addHistory saved, so replaying it gives the same
          // totals the live path built.
          aggregate(item, he.details);
        }
      }
    } catch (RESTError e) {
      LOG.warn("Error accessing history", e);
    } catch (ItemStoreException e) {
      LOG.warn("Error accessing history", e);
    }
  }

  /**
   * Returns a read-only snapshot, not the live map. Every non-null value is cast to Number and
   * stored as a long, null values are dropped, and then total_runs and total_time are set to 0 if
   * missing. For example, {total_runs:2, docs:null} becomes {total_runs:2, total_time:0}. An
   * unknown key returns the two zeros.
   */
  public synchronized Map<String, Object> getCumulativeHistory(String key) {
    Map<String, Object> res = cumulativeHistory.get(key);
    Map<String, Object> empty = initEmptyItem();
    if (res == null)
      return Collections.unmodifiableMap(empty);
    Map<String, Object> processed = new HashMap<String, Object>();
    for (Map.Entry<String, Object> e: res.entrySet()) {
      if (e.getValue() != null)
        processed.put(e.getKey(), ((Number)e.getValue()).longValue());
    }

    for (String item: empty.keySet()) {
      if (processed.get(item) == null)
        processed.put(item, 0L);
    }

    return Collections.unmodifiableMap(processed);
  }

  /**
   * The in-memory totals are removed even when clearing the store fails, so the entry comes back
   * after the next restart.
   */
  public synchronized void removeHistory(String key) {
    try {
      store.clearItemHistory(versionedServiceName, key);
    } catch (RESTError e) {
      LOG.warn("Error accessing history", e);
    } catch (ItemStoreException e) {
      LOG.warn("Error accessing history", e);
    }
    cumulativeHistory.remove(key);
  }

  /**
   * Reads straight from the store in event order and returns each event's details map. A null
   * history or a store error gives an empty list.
   */
  public List<Map<String, Object>> getHistory(String key) {
    try {
      History h = store.getItemHistory(versionedServiceName, key);
      if (h == null)
        return Collections.emptyList();
      List<Map<String, Object>> res = new LinkedList<Map<String, Object>>();
      for (HistoryEvent he: h)
        res.add((Map<String, Object>)he.details);
      return res;
    } catch (RESTError e) {
      LOG.warn("Error accessing history", e);
      return Collections.emptyList();
    } catch (ItemStoreException e) {
      LOG.warn("Error accessing history", e);
      return Collections.emptyList();
    }
  }

  /**
   * Both dates are parsed in one try, so a bad crawl_started also leaves end null. The event is
   * still saved, with status "ok" and whatever dates did parse.
   */
  public synchronized void addHistory(String key, Map<String, Object> info) {
    Date start = null;
    Date end = null;
    try {
      String startDate = (String)info.get("crawl_started");
      if (startDate != null)
        start = StringUtils.parseDate(startDate);
      String endDate = (String)info.get("crawl_stopped");
      if (endDate != null)
        end = StringUtils.parseDate(endDate);
    } catch (ParseException e1) {
      LOG.warn("Error parsing crawl start/end time", e1);
    }
    HistoryEvent he = new HistoryEvent(start, end, "connectors", "datasource", "ok", info, null);
    try {
      store.addItemHistory(versionedServiceName, key, he);
    } catch (RESTError e) {
      LOG.warn("Error saving history", e);
    } catch (ItemStoreException e) {
      LOG.warn("Error saving history", e);
    }

    // aggregate the results to the cumulativeHistory counters
    aggregate(key, info);
  }

  public void storeCheckpoint(String dsId, Checkpoint checkpoint) {
    try {
      cStore.putItem(dsId, checkpoint);
    } catch (ItemStoreException e) {
      LOG.warn("Error storing checkpoint dsId="+dsId+", checkpoint="+checkpoint, e);
    }
  }

  /**
   * Returns null both when no checkpoint is stored and when reading fails.
   */
  public Checkpoint getCheckpoint(String dsId) {
    try {
      ItemReadStore.ItemAndVersion<Checkpoint> item = cStore.getItem(dsId);
      if (!item.isPresent())
        return null;
      return item.get();
    } catch (ItemStoreException e) {
      LOG.warn("Error retrieving checkpoint dsId="+dsId, e);
      return null;
    }
  }

  public void removeCheckpoint(String dsId) {
    try {
      cStore.deleteItem(dsId);
    } catch (ItemStoreException e) {
      LOG.warn("Error removing checkpoint dsId="+dsId, e);
    }
  }

  /**
   * Every call adds 1 to total_runs. Crawl time is added only when both dates are present and
   * parse. Values in the counters map are summed, with a missing old or new value counted as 0.
   * For example, counters {docs:5} then {docs:3, errors:null} give docs 8 and errors 0. Values
   * that are not Numbers throw ClassCastException.
   */
  public void aggregate(String key, Map<String, Object> item) {
    // aggregate the results to the cumulativeHistory counters
    Map<String, Object> cumulativeCounters = cumulativeHistory.get(key);
    if (cumulativeCounters == null) {
      cumulativeCounters = initEmptyItem();
      cumulativeHistory.put(key, cumulativeCounters);
    }
    cumulativeCounters.put(totalRuns, ((Number)cumulativeCounters.get(totalRuns)).longValue() + 1L);
    if (item.get("crawl_started") != null && item.get("crawl_stopped") != null) {
      try {
        long crawlStarted = StringUtils.parseDate((String) item.get("crawl_started")).getTime();
        long crawlStopped = StringUtils.parseDate((String) item.get("crawl_stopped")).getTime();
        cumulativeCounters.put(totalTime, ((Number)cumulativeCounters.get(totalTime)).longValue() + crawlStopped - crawlStarted);
      } catch (ParseException e) {
        // do nothing
      }
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> m = (Map<String, Object>)item.get("counters");
    if (m == null)
      return;

    for (Map.Entry<String, Object> e: m.entrySet()) {
      Number oldVal = (Number)cumulativeCounters.get(e.getKey());
      long oldValue = oldVal != null ? oldVal.longValue() : 0L;
      Number newVal = (Number)e.getValue();
      long newValue = newVal != null ? newVal.longValue() : 0L;
      cumulativeCounters.put(e.getKey(), oldValue + newValue);
    }
  }

  /**
   * Returns a new mutable map on each call, so callers may change it without affecting others.
   */
  public static Map<String, Object> initEmptyItem() {
    Map<String, Object> res = new HashMap<String, Object>();
    res.put(totalRuns, 0L);
    res.put(totalTime, 0L);

    return res;
  }
}
