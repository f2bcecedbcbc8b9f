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

/**
 * Stores and manage history events for data sources.
 *
 */
@Singleton
@AutoBindSingleton
public class DataSourceHistory {
	 private static final Logger LOG = LoggerFactory.getLogger(DataSourceHistory.class);

	public static final String totalRuns = "total_runs";
	public static final String totalTime = "total_time";

	private static final String versionedServiceName = Version.getServiceNameWithVersion("connectors");

	/**
	 * Aggregated counters for all previous crawls. key is the ID of the datasource, value is the counters map
	 */
	public Map<String,Map<String,Object>> cumulativeHistory = new HashMap<>();

	private HistoryStore store;

	private CheckpointStore cStore;

	/**
	 * Constructor.
	 */
	@Inject
	public DataSourceHistory(HistoryStore store,
			CheckpointStore cStore)
	{
		this.store = store;
		this.cStore = cStore;
	}

	@WhenReady
	public void init(HistoryStore store,
			CheckpointStore cstore)
	{
		initCumulativeHistory();
	}

	/**
	 * Initializes the cumulative history from the history store.
	 */
	private void initCumulativeHistory() {
		try {
			List<String> items = store.listAllItems(versionedServiceName);
			// A null listing means there is nothing to load.
			if (items==null) return;
			for (String item : items) {
				// Replays every stored event through aggregate, so the in-memory totals are
				// rebuilt from the store at startup.
				History h = store.getItemHistory(versionedServiceName, item, null, 0);
				for(HistoryEvent he : h) {
					aggregate(item, he.details);
				}
			}
		} catch (IOException e) {
			LOG.warn("Error accessing history", e);
		}
		
	}

	/**
	 * Retrieves cumulative history for the specified key, and guarantees that all fields are present.
	 *
	 * TODO: should rename to getHistorySummary
	 * @param key
	 * @return Map of counters
	 */
	@SuppressWarnings("unchecked")
	public synchronized Map<String,Object> getCumulativeHistory(String key) {
		Map<String,Object> res = cumulativeHistory.get(key);
		//make sure all possible counters are present
		Map<String,Object> empty = initEmptyItem();
		// An unknown key returns an unmodifiable map with total_runs and total_time at 0.
		if (res==null) return Collections.unmodifiableMap(empty);

		//normalize all counter values to long
		Map<String, Object> processed = new HashMap<>();
		for(Map.Entry<String, Object> e: res.entrySet()) {
			if(e.getValue() != null) {
				// Each value must be a Number or this cast throws. Null values are dropped here,
				// and only total_runs and total_time get refilled with 0 below.
				processed.put(e.getKey(), ((Number)e.getValue()).longValue());
			}
		}
		// Ensures total_runs and total_time are present even if they were stored as null.
		for(String item : empty.keySet()) {
			if (processed.get(item)==null) processed.put(item, 0l);
		}
		return Collections.unmodifiableMap(processed);
	}

	/**
	 * Removes history for the specified data source
	 * @param key
	 */
	public synchronized void removeHistory(String key) {
		try {
			store.clearItemHistory(versionedServiceName, key);
		} catch (IOException e) {
			LOG.warn("Error accessing history", e);
		}
		//TODO: must also remove checkpoint
		cumulativeHistory.remove(key);
	}

	/**
	 * Retrieves all events for the specified key
	 * @param key
	 * @return List of maps, each map being a set of fields
	 */
	public List<Map<String,Object>> getHistory(String key) {
		try {
			History h = store.getItemHistory(versionedServiceName, key, null, 0);
			// A null history is returned as an empty list, and so is an IOException.
			if(h == null) return Collections.emptyList();
			else {
				List<Map<String,Object>> res = new LinkedList<>();
				for(HistoryEvent he: h) {
					res.add(he.details);
				}
				return res;
			}
		} catch (IOException e) {
			LOG.warn("Error accessing history", e);
			return Collections.emptyList();
		}
	}


	/**
	 * Adds a history event.
	 *
	 * TODO: this also aggregates the event. Rename to recordEvent?
	 * @param key
	 * @param info
	 */
	public synchronized void addHistory(String key, Map<String,Object> info) {
		//convert to history event
		Date start = null;
		Date end = null;
		// Both dates share one try, so if the start fails to parse, the end is left null too.
		try {
			String startDate = (String)info.get("crawl_started");
			if(startDate != null) start = StringUtils.parseDate(startDate);
			String endDate = (String)info.get("crawl_stopped");
			if(endDate != null) end = StringUtils.parseDate(endDate);
		} catch(java.text.ParseException e1) {
			LOG.warn("Error parsing crawl start/end time", e1);
		}

		// The event is recorded with status "ok", and the raw info map is kept as its details.
		HistoryEvent he = new HistoryEvent(start, end, "connectors", "datasource", "ok", info, null);
		try {
			store.addItemHistory(versionedServiceName, key, he);
		} catch (IOException e) {
			LOG.warn("Error saving history", e);
		}

		// Runs even when saving failed, so in-memory totals can include events the store lacks.
		aggregate(key, info);
	}


	/**
	 * Stores the specified checkpoint.
	 * @param dsId
	 * @param checkpoint
	 */
	public void storeCheckpoint(String dsId, Checkpoint checkpoint) {
		try {
			cStore.putItem(dsId, checkpoint);
		} catch (ItemStoreException e) {
			LOG.warn("Error storing checkpoint dsId="+dsId+", checkpoint="+checkpoint,e);
		}
	}

	/**
	 * Retrieves the last checkpoint for the specified dataSource. Returns null if no checkpoint was found.
	 * @param dsId
	 */
	public Checkpoint getCheckpoint(String dsId) {
		try {
			ItemReadStore.ItemAndVersion<Checkpoint> item = cStore.getItem(dsId);
			// An absent checkpoint and a store error both return null.
			if (!item.isPresent()) return null;
			return item.get();
		} catch (ItemStoreException e) {
			LOG.warn("Error retrieving checkpoint dsId="+dsId,e);
			return null;
		}
	}

	/**
	 * Removes checkpoints for the specified data source
	 * @param dsId
	 */
	public void removeCheckpoint(String dsId) {
		try {
			cStore.deleteItem(dsId);
		} catch (ItemStoreException e) {
			LOG.warn("Error removing checkpoint dsId="+dsId,e);
		}		
	}

	/**
	 * Creates the key's counter map on first use. It does not take this object's lock itself.
	 */
	public void aggregate(String key, Map<String,Object> item) {
		Map<String,Object> cumulativeCounters = cumulativeHistory.get(key);
		if (cumulativeCounters==null) {
			cumulativeCounters = initEmptyItem();
			cumulativeHistory.put(key, cumulativeCounters);
		}
		// Every event counts as one run, even one with no dates or counters.
		cumulativeCounters.put(totalRuns, ((Number)cumulativeCounters.get(totalRuns)).longValue()+1l);
		if (item.get("crawl_started")!=null && item.get("crawl_stopped")!=null) {
			//crawl_started and crawl_stopped are not always present
			try {
				long crawlStarted = StringUtils.parseDate((String)item.get("crawl_started")).getTime();
				long crawlStopped = StringUtils.parseDate((String) item.get("crawl_stopped")).getTime();

				// Adds the crawl duration in milliseconds. For example, a start at 10:00:00 and a
				// stop at 10:00:05 add 5000. If either date fails to parse, the time is skipped,
				// but the run was already counted above.
				cumulativeCounters.put(totalTime, ((Number)cumulativeCounters.get(totalTime)).longValue()+crawlStopped-crawlStarted);
			}catch(java.text.ParseException e) {}
		}

		//merge counters
		@SuppressWarnings("unchecked")
		Map<String,Object> m = (Map<String,Object>)item.get("counters");
		if (m==null) return;
		// Counters are summed by name, and a null on either side counts as 0. For example, a
		// stored 3 plus a new null stays 3. A counter named total_runs or total_time adds into
		// those totals.
		for(Map.Entry<String, Object> e: m.entrySet()) {
			Number oldVal = (Number) cumulativeCounters.get(e.getKey());
			long oldValue = (oldVal != null)?oldVal.longValue():0l;
			Number newVal = (Number) e.getValue();
			long newValue = (newVal != null)?newVal.longValue():0l;
			cumulativeCounters.put(e.getKey(), oldValue+newValue);
		}
	}

	/**
	 * Returns a new mutable map on each call. aggregate stores this map and updates it in place.
	 */
	public static Map<String,Object> initEmptyItem() {
		Map<String,Object> res = new HashMap<>();
		res.put(totalRuns, 0L);
		res.put(totalTime, 0L);
		return res;
	}
}
