/*
 * Keeps each data source's run history in a HistoryStore under one versioned service name and its
 * checkpoints in a CheckpointStore. An in-memory map of cumulative counters per key is rebuilt at
 * startup readiness by replaying every stored event through aggregate. addHistory stores each new
 * run the same way and also aggregates it. Counters are the run count, the total crawl time in
 * milliseconds, and per-name sums of each run's "counters" map. Store errors are logged and
 * swallowed: reads return an empty result or null.
 */
package com.ixsadex.connectors.history;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.store.CheckpointStore;
import com.ixsadex.connectors.utils.StringUtils;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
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
     * Keys that every cumulative counter map holds, created by initEmptyItem.
     */
    public static final String totalRuns = "total_runs";
    public static final String totalTime = "total_time";

    /**
     * Every history read and write uses this one service name, with the data source id as the
     * item.
     */
    private static final String versionedServiceName = Version.getServiceNameWithVersion("connectors");

    // running counters
    public Map<String, Map<String, Object>> cumulativeHistory = new HashMap<>();

    private HistoryStore store;
    private CheckpointStore cStore;

    @Inject
    public DataSourceHistory(HistoryStore store, CheckpointStore cStore){
        this.store = store;
        this.cStore = cStore;
    }

    /**
     * Runs once startup is ready and rebuilds the counters from stored history.
     */
    @WhenReady
    public void init(HistoryStore store, CheckpointStore cstore) {
        initCumulativeHistory();
    }

    private void initCumulativeHistory() {
        try {
            // iterate over all job ids
            List<String> items = store.listAllItems(versionedServiceName);
            // A null item list leaves the counters empty.
            if (items == null) {
                return;
            }
            for (String item : items) {
                History h = store.getItemHistory(versionedServiceName, item, null, 0);
                for (HistoryEvent he : h) {
                    aggregate(item, he.details);
                }
            }
        } catch (IOException e) {
            LOG.warn("Error accessing history", e);
        }
    }

    /**
     * Returns an unmodifiable copy in which every value is a Long, null values are dropped and
     * total_runs and total_time default to 0. An unknown key gives the two zeroed totals.
     */
    public synchronized Map<String, Object> getCumulativeHistory(String key) {
        Map<String, Object> res = cumulativeHistory.get(key);
        Map<String, Object> empty = initEmptyItem();
        if (res == null) {
            return Collections.unmodifiableMap(empty);
        }
        Map<String, Object> processed = new HashMap<>();
        for (Map.Entry<String, Object> e : res.entrySet()) {
            if (e.getValue() != null) {
                // Values must be Numbers; anything else throws ClassCastException.
                processed.put(e.getKey(), ((Number)e.getValue()).longValue());
            }
        }
        for (String item : empty.keySet()) {
            if (processed.get(item) == null) {
                processed.put(item, 0L);
            }
        }
        return Collections.unmodifiableMap(processed);
    }

    public synchronized void removeHistory(String key) {
        try {
            // Counters are removed even when clearing the stored history fails.
            store.clearItemHistory(versionedServiceName, key);
        } catch (IOException e) {
            LOG.warn("Error accessing history", e);
        }
        cumulativeHistory.remove(key);
    }


    /**
     * Returns each stored event's details in store order; unlike the counters, nothing is summed.
     */
    public List<Map<String, Object>> getHistory(String key) {
        try {
            History h = store.getItemHistory(versionedServiceName, key, null, 0);
            if (h == null) {
                return Collections.emptyList();
            }
            List<Map<String, Object>> res = new LinkedList<>();
            for (HistoryEvent he : h) {
                res.add(he.details);
            }
            return res;
        } catch (IOException e) {
            LOG.warn("Error accessing history", e);
            return Collections.emptyList();
        }
    }

    public synchronized void addHistory(String key, Map<String, Object> info) {
        Date start = null;
        Date end = null;
        try {
            // Both times must be Strings; if the start fails to parse, the end is not parsed
            // either. The event is still saved, just without those dates.
            String startDate = (String)info.get("crawl_started");
            if (startDate != null) {
                start = StringUtils.parseDate(startDate);
            }
            String endDate = (String)info.get("crawl_stopped");
            if (endDate != null) {
                end = StringUtils.parseDate(endDate);
            }
        } catch (ParseException e) {
            LOG.warn("Error parsing crawl start/end time", e);
        }
        HistoryEvent event = new HistoryEvent(
                start,
                end,
                "connectors", "datasource", "ok", info, null
        );
        event.addDetail("source", "system_history");

        try {
            store.addItemHistory(versionedServiceName, key, event);
        } catch (IOException e) {
            LOG.warn("Error saving history", e);
        }

        // Aggregated even when saving failed, so the counters can include a run that was not
        // stored.
        aggregate(key, info);
    }

    public void storeCheckpoint(String dsId, Checkpoint checkpoint){
        try {
            cStore.putItem(dsId, checkpoint);
        } catch (ItemStoreException e) {
            LOG.warn("Error storing checkpoint dsId="+dsId + ", checkpoint="+checkpoint, e);
        }
    }

    /**
     * Returns null when nothing is stored or the read fails; DefaultConnectorJob.start hands this
     * value to the fetcher.
     */
    public Checkpoint getCheckpoint(String dsId) {
        try {
            ItemReadStore.ItemAndVersion<Checkpoint> item = cStore.getItem(dsId);
            if(!item.isPresent()) {
                return null;
            } else {
                return item.get();
            }
        } catch (ItemStoreException e) {
            LOG.warn("Error retrieving checkpoint dsId=" + dsId, e);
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
     * Every call adds a run, even when the times fail to parse. Counters {total_runs:2,
     * total_time:5000} plus a run lasting 3 s with counters {docs:7} give total_runs 3, total_time
     * 8000 and docs 7.
     */
    public void aggregate(String key, Map<String, Object> item) {
        Map<String, Object> cumulativeCounters = cumulativeHistory.get(key);
        if (cumulativeCounters == null) {
            cumulativeCounters = initEmptyItem();
            cumulativeHistory.put(key, cumulativeCounters);
        }
        cumulativeCounters.put(totalRuns, ((Number)cumulativeCounters.get(totalRuns)).longValue() + 1L);
        if (item.get("crawl_started") != null && item.get("crawl_stopped") != null) {
            try {
                long crawlStarted = StringUtils.parseDate((String)item.get("crawl_started")).getTime();
                long crawlStopped = StringUtils.parseDate((String)item.get("crawl_stopped")).getTime();
                cumulativeCounters.put(totalTime, ((Number)cumulativeCounters.get(totalTime)).longValue() + crawlStopped - crawlStarted);
            } catch (ParseException e) {
                // ignore
            }
        }

        // Expects a map of Numbers; null values count as 0, and names missing so far start from 0.
        Map<String, Object> m = (Map<String, Object>) item.get("counters");
        if (m == null) {
            return;
        }
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Number oldVal = (Number) cumulativeCounters.get(e.getKey());
            long oldValue = oldVal != null ? oldVal.longValue() : 0L;
            Number newVal = (Number) e.getValue();
            long newValue = newVal != null ? newVal.longValue() : 0L;
            cumulativeCounters.put(e.getKey(), oldValue + newValue);
        }
    }

    /**
     * Returns a new mutable map on each call, so callers may add counters to it.
     */
    public static Map<String, Object> initEmptyItem() {
        Map<String, Object> res = new HashMap<>();
        res.put(totalRuns, 0L);
        res.put(totalTime, 0L);
        return res;
    }

}
