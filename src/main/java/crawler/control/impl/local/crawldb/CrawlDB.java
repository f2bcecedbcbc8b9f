package crawler.control.impl.local.crawldb;

import com.fasterxml.jackson.databind.ObjectMapper;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;
import crawler.common.DeleteItem;
import crawler.common.EmbeddedContentContainer;
import crawler.common.EmbeddedFetchItem;
import crawler.common.FetchItem;
import crawler.common.config.CrawlConfig;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.refresh.impl.AllOrNothingRefreshPolicy;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The crawl's bookkeeping over its store. Candidates wait to be fetched; finished items (and the
 * failed ones) are kept between runs, so that a later run knows what it indexed; deleted items are
 * recorded. A run starts a new batch: the start links and the known items that the refresh policy
 * picks are fetched again, and the links of what is fetched are followed within the crawl depth and
 * the item limit. Known items that the policy leaves alone stay as they are. When a run ends, the
 * known items that nothing links to any more (nor is a start link) are gone, and are deleted.
 */
public class CrawlDB {

  public enum EmbeddedStatus {
    STOPPED, ERROR, FINISHED
  }

  public static final String CANDIDATES_MAP = "CANDIDATES_MAP";
  public static final String FINISHED_MAP = "FINISHED_MAP";
  public static final String ERRORS_MAP = "ERRORS_MAP";
  public static final String DELETED_MAP = "DELETED_MAP";
  public static final String BATCH_ID = "batchID";
  public static final String LAST_BATCH_END = "lastBatchEnd";
  public static final String FULL_IMPORT_PREFIX = "_lw_dump_full_import=";
  public static final String INCREMENTAL_IMPORT_PREFIX = "_lw_dump_incremental_import=";
  public static final String DELETE_URL = "deleteUrl";

  private static final ObjectMapper JSON = new ObjectMapper();

  private static final Logger LOG = LoggerFactory.getLogger(CrawlDB.class);

  private final Crawler crawler;
  private final Store store;
  private ConcurrentMap<String, CrawlItem> candidates;
  private ConcurrentMap<String, CrawlItem> finished;
  private ConcurrentMap<String, CrawlItem> errors;
  private ConcurrentMap<String, DeleteItem> deleted;
  private volatile long batchID;
  private final Set<String> linked = ConcurrentHashMap.newKeySet();
  private final Set<String> queued = ConcurrentHashMap.newKeySet();

  public CrawlDB(Crawler crawler, Store store) {
    this.crawler = crawler;
    this.store = store;
    crawler.setCrawlDB(this);
  }

  public boolean isOpen() {
    return store.isOpen();
  }

  public synchronized void open() throws ComponentInitException, StoreException {
    store.open();
    reopen();
  }

  /**
   * Starts a new batch on the open store.
   */
  public synchronized void reopen() throws ComponentInitException, StoreException {
    candidates = map(CANDIDATES_MAP);
    finished = map(FINISHED_MAP);
    errors = map(ERRORS_MAP);
    deleted = map(DELETED_MAP);
    Object last = infoMap().get(BATCH_ID);
    // The stored id of the last batch plus one, so a store without one starts at batch 1; a stored
    // 7 gives batch 8. updateInfoMap writes it back for the next run.
    batchID = (last instanceof Number ? ((Number) last).longValue() : 0L) + 1;
    // Both sets are per batch. linked decides what takeDeletes keeps, and queued holds every id
    // taken this run.
    linked.clear();
    queued.clear();
    LOG.info("Opened the crawldb of {} for batch {}: {} known items", crawler.getID(), batchID, finished.size());
  }

  private <V> ConcurrentMap<String, V> map(String name) throws StoreException {
    return store.hasMap(name) ? store.getMap(name) : store.makeNewMap(name);
  }

  private CrawlConfig config() {
    return crawler.getConfig();
  }

  private int maxDepth() {
    return config().getGlobalInteger("depth", -1);
  }

  private int maxItems() {
    return config().getGlobalInteger("maxItems", -1);
  }

  /**
   * Returns the start links to fetch now, and makes the known items that the refresh policy picks
   * candidates.
   */
  public List<CrawlItem> seed(String[] startLinks) {
    List<CrawlItem> start = new ArrayList<>();
    for (String link : startLinks) {
      // A start link given twice, or already taken this run, is skipped.
      if (!queued.add(link)) {
        continue;
      }
      linked.add(link);
      // The start link is returned to fetch now, so it must not also wait as a candidate.
      candidates.remove(link);
      CrawlItem item = known(link);
      start.add(null != item ? item : new CrawlItem(link, null));
    }
    // Without a policy nothing known is refetched.
    RefreshPolicy policy = null == config().getRefreshPolicy() ? AllOrNothingRefreshPolicy.NOTHING : config().getRefreshPolicy();
    for (Map<String, CrawlItem> map : List.of(finished, errors)) {
      for (CrawlItem item : map.values()) {
        if (queued.contains(item.getID())) {
          continue;
        }
        if (policy.shouldRefresh(item)) {
          candidates.put(item.getID(), item);
        } else {
          // A known item the policy leaves alone counts as linked, so takeDeletes keeps it. A
          // refreshed one survives only if this run reaches it again.
          linked.add(item.getID());
        }
      }
    }
    return start;
  }

  private CrawlItem known(String id) {
    CrawlItem item = finished.get(id);
    return null != item ? item : errors.get(id);
  }

  public boolean hasCandidates() {
    return !candidates.isEmpty();
  }

  /**
   * Takes up to the given number of candidates to fetch, none past the item limit.
   */
  public synchronized List<CrawlItem> takeCandidates(int max) {
    List<CrawlItem> batch = new ArrayList<>();
    int limit = maxItems();
    Iterator<String> ids = candidates.keySet().iterator();
    while (ids.hasNext() && batch.size() < max) {
      String id = ids.next();
      CrawlItem item = candidates.remove(id);
      // The candidate is removed even past the item limit, so the map drains and the crawl can
      // end. The limit counts every id taken this run, start links included.
      if (null == item || (limit >= 0 && queued.size() >= limit)) {
        continue;
      }
      if (queued.add(id)) {
        batch.add(item);
      }
    }
    return batch;
  }

  /**
   * Follows the links of a fetched item (before it takes its fetched id): each is linked, and
   * becomes a candidate when it is new and within the crawl depth and the item limit.
   */
  public synchronized void addLinks(FetchItem item) {
    // Linkedness moves to the fetched id only when the original id was linked, so a redirect
    // target is kept as the source would have been.
    String id = null != item.getFetchedID() ? item.getFetchedID() : item.getID();
    if (linked.contains(item.getID())) {
      linked.add(id);
    }
    // Links sit one level below their item, and a depth of -1 means no limit. With depth 2, an
    // item at depth 2 gives links at 3, which are not followed and not marked linked either.
    int depth = item.getDepth() + 1;
    int maxDepth = maxDepth();
    if (!item.hasLinks() || (maxDepth >= 0 && depth > maxDepth)) {
      return;
    }
    int limit = maxItems();
    for (String link : item.getLinks()) {
      if (link.startsWith(FULL_IMPORT_PREFIX) || link.startsWith(INCREMENTAL_IMPORT_PREFIX)) {
        importDump(link, id, depth);
        continue;
      }
      // Marked linked even when skipped below, so a known item that is still linked is not
      // deleted.
      linked.add(link);
      if (queued.contains(link) || candidates.containsKey(link) || null != known(link)) {
        continue;
      }
      // New ids count against the limit with the ids already pending. With limit 100, 60 queued
      // and 40 candidates, no new one is added.
      if (limit >= 0 && queued.size() + candidates.size() >= limit) {
        continue;
      }
      CrawlItem candidate = new CrawlItem(link, id);
      candidate.setDepth(depth);
      candidate.setBatchID(batchID);
      candidates.put(link, candidate);
    }
  }

  /**
   * Follows a link to a dump of the items to crawl, which a fetcher wrote after listing its source
   * in one go: a full import lists every item that is there; an incremental one lists the items
   * that changed since the dump before and those that are gone, and leaves the other known items as
   * they are. A line is "id TAB ADD or UPDATE TAB values", the values named by the property
   * "bulkImportCsvFormat", or a line of an earlier dump followed by "TAB DELETE". Its item becomes a
   * candidate whose signature holds the values or, to be deleted, the id as "deleteUrl".
   */
  private void importDump(String link, String parentID, int depth) {
    if (link.startsWith(INCREMENTAL_IMPORT_PREFIX)) {
      // An incremental dump lists only changes, so every known item stays linked unless a DELETE
      // line removes it.
      linked.addAll(finished.keySet());
      linked.addAll(errors.keySet());
    }
    String[] format = config().getGlobalStringArray("bulkImportCsvFormat", new String[0]);
    int limit = maxItems();
    // The path is what follows the '=' that ends either prefix.
    Path dump = Paths.get(link.substring(link.indexOf('=') + 1));
    try (BufferedReader lines = Files.newBufferedReader(dump)) {
      for (String line = lines.readLine(); null != line; line = lines.readLine()) {
        String[] columns = line.split("\t");
        boolean delete = "DELETE".equals(columns[columns.length - 1]);
        CrawlItem item = known(columns[0]);
        // A DELETE for an unknown id, or an id taken this run, is skipped. The item limit stops
        // only new ids, never known ones.
        if ((delete && null == item) || queued.contains(columns[0])
            || (null == item && limit >= 0 && queued.size() + candidates.size() >= limit)) {
          continue;
        }
        Map<String, String> signature = new LinkedHashMap<>();
        // Column 0 is the id and column 1 the operation; values start at column 2. With format
        // [title, size], "a TAB ADD TAB X TAB 5" gives {"title":"X","size":"5"}. Missing columns
        // give fewer entries, and extra ones are ignored.
        for (int i = 0; i < format.length && i + 2 < columns.length && !delete; i++) {
          signature.put(format[i], columns[i + 2]);
        }
        if (delete) {
          signature.put(DELETE_URL, columns[0]);
        } else {
          linked.add(columns[0]);
        }
        if (null == item) {
          item = new CrawlItem(columns[0], parentID);
          item.setDepth(depth);
          item.setBatchID(batchID);
        }
        // A serialization failure is an IOException too, and ends the import like a read failure.
        item.setContentSignature(JSON.writeValueAsString(signature));
        candidates.put(columns[0], item);
      }
    } catch (IOException e) {
      LOG.error("Could not import the dump {}", dump, e);
      // After a failed import every known item counts as linked, so a broken dump deletes nothing.
      linked.addAll(finished.keySet());
      linked.addAll(errors.keySet());
    }
  }

  /**
   * Records the items of this batch that were fetched (or failed) and emitted (or not).
   */
  public void finishItems(Collection<CrawlItem> items) {
    for (CrawlItem item : items) {
      // Content is dropped before storing; only the item's record is kept between runs.
      item.nullifyContent();
      item.setBatchID(batchID);
      // An item is kept in exactly one of the two maps.
      if (item.isError()) {
        errors.put(item.getID(), item);
        finished.remove(item.getID());
      } else {
        finished.put(item.getID(), item);
        errors.remove(item.getID());
      }
    }
  }

  /**
   * Removes the known items that this run did not reach and returns them for deletion, when the
   * crawl deletes what is gone ("delete"). Items that failed more often than "deleteErrorsAfter"
   * (when that is not -1) are deleted too.
   */
  public synchronized List<DeleteItem> takeDeletes() {
    List<DeleteItem> deletes = new ArrayList<>();
    // Deleting is on unless "delete" is false.
    if (!config().getGlobalBoolean("delete", true)) {
      return deletes;
    }
    int deleteErrorsAfter = config().getGlobalInteger("deleteErrorsAfter", -1);
    for (Map<String, CrawlItem> map : List.of(finished, errors)) {
      // Iterates over a copy because entries are removed along the way.
      for (CrawlItem item : new ArrayList<>(map.values())) {
        // -1 turns this off. With 2, an item is deleted at its third failure (count 3 > 2), even
        // while linked.
        boolean failing = deleteErrorsAfter >= 0 && item.isError() && item.getErrorCount() > deleteErrorsAfter;
        if (!linked.contains(item.getID()) || failing) {
          map.remove(item.getID());
          deletes.add(new DeleteItem(item));
        }
      }
    }
    return deletes;
  }

  /**
   * Records the deletions once the emitters have carried them out.
   */
  public void finishDeletes(Collection<DeleteItem> deletes) {
    for (DeleteItem delete : deletes) {
      finished.remove(delete.getID());
      errors.remove(delete.getID());
      deleted.put(delete.getID(), delete);
    }
  }

  /**
   * Drops the items of a container that this run has seen already, and returns their ids.
   */
  public Collection<String> processEmbeddedItems(Set<EmbeddedFetchItem> items) {
    List<String> discarded = new ArrayList<>();
    for (Iterator<EmbeddedFetchItem> it = items.iterator(); it.hasNext(); ) {
      EmbeddedFetchItem item = it.next();
      linked.add(item.getID());
      // An id already taken this run is dropped from the set. It is still marked linked.
      if (!queued.add(item.getID())) {
        discarded.add(item.getID());
        it.remove();
      }
    }
    return discarded;
  }

  /**
   * Records on the container's item which items it held, so that they stay known.
   */
  public void finishEmbeddedItems(EmbeddedContentContainer container, Set<String> ids, Set<String> discardedIDs,
      Map<String, Integer> integerIDs, EmbeddedStatus status) {
    String id = container.getContainerFetchedID();
    linked.addAll(ids);
    // Nothing is recorded unless the container's item is among the finished items.
    CrawlItem item = null == id ? null : finished.get(id);
    if (null == item) {
      return;
    }
    item.setEmbeddedIDs(ids);
    item.setDiscardedEmbeddedIDs(discardedIDs);
    // An empty map leaves the item's earlier integer ids as they were.
    if (!integerIDs.isEmpty()) {
      item.setIntegerEmbeddedIDs(integerIDs);
    }
    finished.put(id, item);
    LOG.info("Container [ {} ]: {} items, {}", id, ids.size(), status);
  }

  /**
   * A container whose reading was stopped is fetched again by the next run.
   */
  public void resumeContainerStopped(EmbeddedContentContainer container) {
    // Out of the finished map, the item is not among the deletes that takeDeletes returns.
    CrawlItem item = finished.remove(container.getContainerFetchedID());
    if (null != item) {
      candidates.put(item.getID(), item);
    }
  }

  public long getMapSize(String name) throws StoreException {
    Map<Object, Object> map = store.getMap(name);
    return null == map ? 0 : map.size();
  }

  public long getBatchID() {
    return batchID;
  }

  private Map<String, Object> infoMap() throws StoreException {
    Map<String, Object> info = store.getInfoMap();
    // The info map is created on first use.
    return null != info ? info : store.putInfoMap(new HashMap<>());
  }

  public void updateInfoMap() throws StoreException {
    Map<String, Object> info = infoMap();
    info.put(BATCH_ID, batchID);
    info.put(LAST_BATCH_END, System.currentTimeMillis());
  }

  public void persist() throws StoreException {
    store.persist();
  }

  public void shutdown() throws StoreException {
    if (store.isOpen()) {
      store.close();
    }
  }
}
