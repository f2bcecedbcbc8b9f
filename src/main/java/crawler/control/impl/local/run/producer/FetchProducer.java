package crawler.control.impl.local.run.producer;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.DeleteItem;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes candidates from the crawl database in chunks and has the crawler fetch them, once the start
 * links are fetched and their links followed. When no candidate is left and nothing is in flight,
 * the crawl is done: the items that it no longer reaches are deleted, and the producer ends.
 */
public class FetchProducer extends RunnerThread {

  private static final Logger LOG = LoggerFactory.getLogger(FetchProducer.class);

  private volatile boolean stopped;

  public FetchProducer(Crawler crawler, CrawlDB crawlDB) {
    super(crawler, crawlDB);
  }

  @Override
  public void stopCleanly() {
    stopped = true;
  }

  @Override
  public void run() {
    int chunkSize = crawler.getConfig().getGlobalInteger("chunkSize", 1);
    // Waits for the fetches already in flight (the start links), so their links are candidates
    // before any are taken.
    while (!stopped && 0 != fetchCounter.get()) {
      Utils.sleep(100);
    }
    while (!stopped) {
      if (!throttle(500, true)) {
        continue;
      }
      List<CrawlItem> batch = crawlDB.takeCandidates(chunkSize);
      if (!batch.isEmpty()) {
        fetchCounter.incrementAndGet();
        Utils.enqueue(fetchQueue, crawler.fetch(batch));
      } else if (isIdle()) {
        finish();
        return;
      } else {
        Utils.sleep(100);
      }
    }
  }

  private boolean isIdle() {
    // Idle only with no fetch, no container and no candidate left; otherwise new candidates may
    // still come.
    return 0 == fetchCounter.get() && 0 == containerCounter.get() && !crawlDB.hasCandidates();
  }

  private void finish() {
    // All results must be recorded before deletes are chosen, or items just fetched could look
    // unreached.
    while (0 != emitCounter.get() && !stopped) {
      Utils.sleep(100);
    }
    // A stopped run deletes nothing, since its linked set is incomplete.
    if (stopped) {
      return;
    }
    List<DeleteItem> deletes = crawlDB.takeDeletes();
    if (!deletes.isEmpty()) {
      LOG.info("Deleting {} items that the crawl no longer reaches", deletes.size());
      crawler.doDelete(deletes);
      crawlDB.finishDeletes(deletes);
    }
  }
}
