/*
 * Runs one crawl. The constructor creates the controller, crawl-database store, fetcher and
 * emitters from configuration keys, initialises each with its view of that key in that order, and
 * hands itself and the store to the controller. Work flows through two fixed thread pools: fetch
 * turns crawl items into fetch items on one, doEmit sends items to every emitter on the other, and
 * doDelete runs on the calling thread. setCrawlDB must be called before doPreFetch, which seeds
 * from crawlDB. Counters are shared by all threads through atomic longs.
 */
package crawler;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.CrawlItem;
import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;
import crawler.common.DeleteItem;
import crawler.common.DeleteItemException;
import crawler.common.FetchItem;
import crawler.common.LinkRewriter;
import crawler.common.config.CrawlConfig;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.control.impl.local.LocalCrawlController;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.crawldb.Store;
import crawler.emit.Emitter;
import crawler.fetch.Fetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One crawl: its components, made from the classes that its configuration names, the thread pools
 * that fetch and emit items, and its counters.
 */
public class Crawler {

  /**
   * The data sources whose crawls were asked to stop.
   */
  public static final Set<String> STOPPED_DATASOURCES = ConcurrentHashMap.newKeySet();

  private static final Logger LOG = LoggerFactory.getLogger(Crawler.class);

  private final CrawlConfig config;
  private final CrawlController controller;
  private final Store store;
  private final Fetcher fetcher;
  private final List<Emitter> emitters = new ArrayList<>();
  private final Counters counters = new Counters();
  private final ExecutorService fetchExecutor;
  private final ExecutorService emitExecutor;
  private final AtomicBoolean active = new AtomicBoolean(true);
  /**
   * Checked between the items of each fetch batch; doPreFetch clears it, and stopFetching and
   * shutdown set it.
   */
  private final AtomicBoolean stopFetching = new AtomicBoolean(false);
  private CrawlDB crawlDB;

  public Crawler(CrawlConfig config) throws ComponentInitException {
    this.config = config;
    controller = config.newComponent(config.getCrawlControllerConfigKey());
    controller.init(config.view(config.getCrawlControllerConfigKey()));
    store = config.newComponent(config.getCrawlDBStoreConfigKey());
    store.init(config.view(config.getCrawlDBStoreConfigKey()));
    fetcher = config.newComponent(config.getFetcherConfigKey());
    fetcher.init(config.view(config.getFetcherConfigKey()));
    for (CrawlConfig.Key key : config.getEmitterConfigKeys()) {
      Emitter emitter = config.newComponent(key);
      emitter.init(config.view(key));
      emitters.add(emitter);
    }
    // A configured count below 1, such as 0, is raised to 1 because newFixedThreadPool rejects
    // sizes that are not positive.
    fetchExecutor = Executors.newFixedThreadPool(Math.max(1, config.getGlobalInteger("fetchThreads", 1)));
    emitExecutor = Executors.newFixedThreadPool(Math.max(1, config.getGlobalInteger("emitThreads", 1)));
    controller.setCrawlerAndStore(this, store);
  }

  public String getID() {
    return config.getID();
  }

  public CrawlConfig getConfig() {
    return config;
  }

  public CrawlController getCrawlController() {
    return controller;
  }

  public Counters getCounters() {
    return counters;
  }

  /**
   * Called by the crawl database that the controller makes over this crawl's store.
   */
  public void setCrawlDB(CrawlDB crawlDB) {
    this.crawlDB = crawlDB;
  }

  public boolean isActive() {
    return active.get();
  }

  /**
   * Starts a run: the start links are fetched at once, and the items that the refresh policy picks
   * wait as candidates.
   */
  public void doPreFetch(AtomicBoolean stop, BlockingQueue<Future<Collection<FetchItem>>> fetchQueue,
      AtomicInteger fetchCounter) {
    // Clears a stop left over from the previous run; otherwise the new batch would break before
    // its first item and fetch nothing.
    stopFetching.set(false);
    String[] startLinks = config.getGlobalStringArray("startLinks", new String[0]);
    List<CrawlItem> start = crawlDB.seed(startLinks);
    // Nothing is queued when stop is set or seeding returned no items; fetchCounter rises by one
    // per queued batch, not per item.
    if (!stop.get() && !start.isEmpty()) {
      fetchCounter.incrementAndGet();
      Utils.enqueue(fetchQueue, fetch(start));
    }
  }

  /**
   * Fetches the items on the fetch pool.
   */
  public Future<Collection<FetchItem>> fetch(Collection<CrawlItem> items) {
    // Items after a stop stay unfetched and are absent from the returned list, so it can be
    // shorter than items.
    return fetchExecutor.submit(() -> {
      List<FetchItem> fetched = new ArrayList<>(items.size());
      for (CrawlItem item : items) {
        if (stopFetching.get()) {
          break;
        }
        fetched.add(fetch(item));
      }
      return fetched;
    });
  }

  private FetchItem fetch(CrawlItem item) {
    FetchItem fi = new FetchItem(item);
    item.reset();
    try {
      Content content = fetcher.fetch(item.getID(), item.getLastModified(), item.getContentSignature());
      item.setFetchedDate(System.currentTimeMillis());
      item.setFetched(true);
      item.clearError();
      counters.inc(LocalCrawlController.FETCHED_COUNTER);
      // DELETED is compared by identity, so only the shared constant triggers deletion; the item's
      // own id becomes the fetched id and deletion goes by the id field.
      if (content == Content.DELETED) {
        fi.setFetchedID(item.getID());
        fi.delete("id");
        return fi;
      }
      fi.setFetchedID(null != content.getID() ? content.getID() : item.getID());
      fi.setContent(content);
      // A last-modified of 0 or less keeps the stored value, and a null signature likewise keeps
      // the old one.
      if (content.getLastModified() > 0) {
        item.setLastModified(content.getLastModified());
      }
      if (null != content.getSignature()) {
        item.setContentSignature(content.getSignature());
      }
      if (content.hasLinks()) {
        fi.setLinks(rewrite(content.getLinks()));
      }
      // A delete-by-field request takes precedence over a discard, and keepLinks picks which of
      // FetchItem's two delete calls is made.
      if (null != content.getDeleteByField()) {
        if (content.isKeepLinks()) {
          fi.deleteKeepLinks(content.getDeleteByField());
        } else {
          fi.delete(content.getDeleteByField());
        }
      } else if (content.isDiscarded() && !content.hasEmbeddedContent()) {
        fi.discard(content.getDiscardMessage(), counters.getCounter(LocalCrawlController.DISCARDED_COUNTER));
      }
    } catch (Exception e) {
      // Any exception, including one from the fetcher, counts as a failure and is recorded on the
      // fetch item instead of thrown, so one bad item doesn't end the batch.
      counters.inc(LocalCrawlController.FAILED_COUNTER);
      fi.setError(new CrawlItemException("Failed to fetch " + item.getID() + ": " + e.getMessage(), e, CrawlPhase.FETCH));
      LOG.warn("Failed to fetch {}: {}", item.getID(), e.toString());
    }
    return fi;
  }

  private Set<String> rewrite(Set<String> links) {
    // Without a rewriter the same set is returned; with one, links rewritten to the same string
    // collapse into one entry, keeping first-seen order.
    LinkRewriter rewriter = config.getLinkRewriter();
    if (null == rewriter) {
      return links;
    }
    Set<String> rewritten = new LinkedHashSet<>();
    for (String link : links) {
      rewritten.add(rewriter.rewrite(link));
    }
    return rewritten;
  }

  /**
   * Lets the fetches in flight end without fetching the rest of their items.
   */
  public void stopFetching() {
    stopFetching.set(true);
  }

  /**
   * Emits the items on the emit pool and queues the result. An item that no emitter fails on
   * counts as emitted, and as new when it was never emitted before.
   */
  public void doEmit(Collection<CrawlItem> items, BlockingQueue<Future<Collection<CrawlItem>>> emitQueue) {
    // The future resolves to the same items collection, which now carries the emit results, and it
    // is queued at once, not when done.
    Utils.enqueue(emitQueue, emitExecutor.submit(() -> {
      for (CrawlItem item : items) {
        emit(item);
      }
      return items;
    }));
  }

  private void emit(CrawlItem item) {
    // Emitters run in configuration order and the first failure stops the rest; its index i is
    // stored in the error, so a failure at emitter 1 means emitter 0 already succeeded.
    for (int i = 0; i < emitters.size(); i++) {
      try {
        emitters.get(i).emit(item);
      } catch (Exception e) {
        counters.inc(LocalCrawlController.FAILED_COUNTER);
        item.markAsFailedEmit();
        item.setError(new CrawlItemException("Failed to emit " + item.getID() + ": " + e.getMessage(), CrawlPhase.EMIT, i));
        LOG.warn("Failed to emit " + item.getID(), e);
        return;
      }
    }
    // New is counted only for items not yet marked emitted, and both counters rise only when every
    // emitter succeeded.
    if (!item.isEmitted()) {
      counters.inc(LocalCrawlController.NEW_COUNTER);
    }
    item.setEmittedDate(System.currentTimeMillis());
    counters.inc(LocalCrawlController.EMITTED_COUNTER);
  }

  /**
   * Deletes the items through every emitter.
   */
  public void doDelete(Collection<DeleteItem> items) {
    // Unlike emit, a failing emitter doesn't stop the others from deleting the item; any error
    // leaves the item unmarked and uncounted.
    for (DeleteItem item : items) {
      for (int i = 0; i < emitters.size(); i++) {
        try {
          emitters.get(i).delete(item);
        } catch (Exception e) {
          item.setDeleteError(new DeleteItemException("Failed to delete " + item.getID(), e, i));
          LOG.warn("Failed to delete " + item.getID(), e);
        }
      }
      if (!item.isDeleteError()) {
        item.markAsDeleted();
        counters.inc(LocalCrawlController.DELETED_COUNTER);
      }
    }
  }

  public void shutdown() {
    // Only the first call shuts down, and later calls return at once. Fetching is stopped and its
    // pool interrupted, while the emit pool is shut down and waited on before the fetcher,
    // emitters and store.
    if (active.compareAndSet(true, false)) {
      stopFetching();
      fetchExecutor.shutdownNow();
      emitExecutor.shutdown();
      Utils.waitForTermination(emitExecutor);
      fetcher.shutdown();
      for (Emitter emitter : emitters) {
        emitter.shutdown();
      }
      store.shutdown();
    }
  }

  /**
   * The crawl's counters by name.
   */
  public static class Counters {

    /**
     * Pre-filled with every name in COUNTERS so they exist at zero; other names are added on first
     * use.
     */
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    public Counters() {
      for (String name : LocalCrawlController.COUNTERS) {
        counters.put(name, new AtomicLong());
      }
    }

    public AtomicLong getCounter(String name) {
      // computeIfAbsent is atomic on ConcurrentHashMap, so threads racing on a new name get the
      // same AtomicLong.
      return counters.computeIfAbsent(name, n -> new AtomicLong());
    }

    public void set(String name, long value) {
      getCounter(name).set(value);
    }

    public long inc(String name) {
      return getCounter(name).incrementAndGet();
    }

    /**
     * Copies plain long values read one by one, so the snapshot is not atomic across counters and
     * later increments don't change it.
     */
    public Map<String, Object> deepCopy() {
      Map<String, Object> copy = new HashMap<>();
      counters.forEach((name, value) -> copy.put(name, value.get()));
      return copy;
    }
  }
}
