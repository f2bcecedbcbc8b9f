/*
 * Runs as a consumer thread over the queues and counters it shares with the other crawl threads
 * through RunnerThread. Each future taken from the fetch queue is waited on, and its items are
 * sorted into deletes, emits and skips, which are then handed on in that order. fetchCounter is
 * lowered here once per dequeued future. containerCounter and emitCounter are raised here just
 * before work goes onto their queues.
 */
package crawler.control.impl.local.run.consumer;

import crawler.Crawler;
import crawler.common.Content;
import crawler.common.CrawlItem;
import crawler.common.DeleteItem;
import crawler.common.EmbeddedContentContainer;
import crawler.common.FetchItem;
import crawler.common.splitter.FusionSplitter.FusionEmbeddedContentContainer;
import crawler.common.util.NoOpFuture;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the results of fetches: follows their links, hands containers to the container consumer,
 * and has the fetched items emitted; failed and discarded items go straight to the emit queue to
 * be recorded. A container that defers splitting to the pipeline is emitted as its item. Items
 * that their fetch found gone are deleted (their links followed when the fetch says so).
 */
public class FetchConsumer extends RunnerThread {

  private static final Logger LOG = LoggerFactory.getLogger(FetchConsumer.class);

  private volatile boolean stopped;

  public FetchConsumer(Crawler crawler, CrawlDB crawlDB) {
    super(crawler, crawlDB);
  }

  @Override
  public void stopCleanly() {
    stopped = true;
  }

  @Override
  public void run() {
    // Read once when the thread starts, so the whole run uses one value.
    boolean retainOutlinks = crawler.getConfig().getGlobalBoolean("retainOutlinks", false);
    // Keeps draining after stopCleanly until the fetch queue is empty, so batches already fetched
    // are still handed on.
    while (!stopped || !fetchQueue.isEmpty()) {
      // Bounded wait of 100: a null result only means nothing arrived, and the loop rechecks the
      // stop flag.
      Future<Collection<FetchItem>> future = Utils.dequeue(fetchQueue, 100);
      if (null == future) {
        continue;
      }
      try {
        process(future.get(), retainOutlinks);
      } catch (ExecutionException e) {
        // A failed batch is logged and dropped, so none of its items reach the emit queue from
        // here.
        LOG.error("Fetch batch failed", e.getCause());
      } catch (InterruptedException e) {
        // Restores the interrupt flag and ends the thread; the finally block still lowers
        // fetchCounter.
        Thread.currentThread().interrupt();
        return;
      } finally {
        // Runs once per dequeued future whatever the outcome, balancing the increment
        // FetchProducer makes before it queues the fetch.
        fetchCounter.decrementAndGet();
      }
    }
  }

  private void process(Collection<FetchItem> items, boolean retainOutlinks) {
    List<CrawlItem> emittable = new ArrayList<>();
    List<CrawlItem> skippable = new ArrayList<>();
    List<DeleteItem> deletes = new ArrayList<>();
    for (FetchItem item : items) {
      // Gone items are merged with false and collected for one delete call; with keep-links, their
      // links are still added to crawlDB first.
      if (item.isDeleted()) {
        if (item.isKeepLinks()) {
          crawlDB.addLinks(item);
        }
        item.merge(false);
        deletes.add(new DeleteItem(item.getCrawlItem()));
        continue;
      }
      if (!item.isError()) {
        crawlDB.addLinks(item);
        // Unlike deleted items, which always pass false, merge here gets the global retainOutlinks
        // flag, after the links are added.
        item.merge(retainOutlinks);
        Content content = item.getContent();
        // Fusion containers are left in the item for the emitter to read; any other container goes
        // to the container consumer with the item set as its info, and the item itself is only
        // recorded as skipped.
        if (null != content && content.hasEmbeddedContent()
            && !(content.getEmbeddedContent() instanceof FusionEmbeddedContentContainer)) {
          EmbeddedContentContainer container = content.getEmbeddedContent();
          container.setContainerInfo(item);
          // Raised before the enqueue so the container already counts as in flight when another
          // thread can take it.
          containerCounter.incrementAndGet();
          Utils.enqueue(containerQueue, container);
          skippable.add(item.getCrawlItem());
          continue;
        }
      }
      (!item.isError() && !item.isDiscarded() ? emittable : skippable).add(item.getCrawlItem());
    }
    // Deletes go first, and finishDeletes follows doDelete so crawlDB is updated only after the
    // delete call returns.
    if (!deletes.isEmpty()) {
      crawler.doDelete(deletes);
      crawlDB.finishDeletes(deletes);
    }
    if (!emittable.isEmpty()) {
      // One increment per emit call or skip future, so a batch raises emitCounter by up to two; a
      // batch holding one good item and one error item yields one of each.
      emitCounter.incrementAndGet();
      crawler.doEmit(emittable, emitQueue);
    }
    if (!skippable.isEmpty()) {
      emitCounter.incrementAndGet();
      // Skipped, errored and discarded items are wrapped in an already-done NoOpFuture so they
      // share the emit queue with real emit results.
      Utils.enqueue(emitQueue, new NoOpFuture<>(skippable));
    }
  }
}
