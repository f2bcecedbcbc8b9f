/*
 * Drains the emit queue on its own thread. It waits on each emit's future and records the
 * resulting items in the crawl database through finishItems. It persists the database each time
 * commitAfterItems items have been recorded since the last persist; a value of zero or less turns
 * this off. After stopCleanly, the loop finishes what is still queued before it returns.
 */
package crawler.control.impl.local.run.consumer;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;
import crawler.crawldb.StoreException;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the results of emits and records the items in the crawl database, committing it after
 * every "commitAfterItems" items.
 */
public class EmitConsumer extends RunnerThread {

  private static final Logger LOG = LoggerFactory.getLogger(EmitConsumer.class);

  private volatile boolean stopped;

  public EmitConsumer(Crawler crawler, CrawlDB crawlDB) {
    super(crawler, crawlDB);
  }

  @Override
  public void stopCleanly() {
    stopped = true;
  }

  @Override
  public void run() {
    int commitAfterItems = crawler.getConfig().getGlobalInteger("commitAfterItems", 10000);
    long sinceCommit = 0;
    // After a stop, the loop keeps running until the queue is empty, so emits already queued are
    // still recorded.
    while (!stopped || !emitQueue.isEmpty()) {
      // The 100 ms poll timeout makes the loop check the stop flag again when nothing arrives.
      Future<Collection<CrawlItem>> future = Utils.dequeue(emitQueue, 100);
      if (null == future) {
        continue;
      }
      try {
        Collection<CrawlItem> items = future.get();
        crawlDB.finishItems(items);
        sinceCommit += items.size();
        // With 10000 and batches of 3000 items, the fourth batch brings the count to 12000 and
        // triggers a persist. The count then restarts at zero, not at the 2000 over the limit.
        if (commitAfterItems > 0 && sinceCommit >= commitAfterItems) {
          crawlDB.persist();
          sinceCommit = 0;
        }
      } catch (ExecutionException | StoreException e) {
        LOG.error("Failed to record emitted items", e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      } finally {
        // Each dequeued future is counted down once, whether recording it worked, failed or was
        // interrupted.
        emitCounter.decrementAndGet();
      }
    }
  }
}
