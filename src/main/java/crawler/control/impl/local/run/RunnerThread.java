/*
 * Base for the pipeline threads. Runner assigns the shared counters, queues and limits after
 * construction, so no inherited field is usable until then. throttle lets a subclass wait until
 * in-flight fetch, container and emit batches are below their limits.
 */
package crawler.control.impl.local.run;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.EmbeddedContentContainer;
import crawler.common.FetchItem;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunnerThread extends Thread {

	private static final Logger LOG = LoggerFactory.getLogger(RunnerThread.class);

	protected Crawler crawler;
	protected CrawlDB crawlDB;

	protected int fetchThreads;
	protected int emitThreads;

	protected boolean diagnosticMode;

	protected AtomicInteger fetchCounter;
	protected AtomicInteger containerCounter;
	protected AtomicInteger emitCounter;

	protected BlockingQueue<Future<Collection<FetchItem>>> fetchQueue;
	protected BlockingQueue<EmbeddedContentContainer> containerQueue;
	protected BlockingQueue<Future<Collection<CrawlItem>>> parseQueue;
	protected BlockingQueue<Future<Collection<CrawlItem>>> emitQueue;

	public RunnerThread(Crawler crawler, CrawlDB crawlDB) {

		this.crawler = crawler;
		this.crawlDB = crawlDB;

	}

	public abstract void stopCleanly();

	/**
	 * Repeats doThrottle until one check passes or Utils.timeout reports timeoutMS since start.
	 * Each failed check already sleeps 100 ms, so 500 ms allows roughly five checks. Returns false
	 * on timeout so callers can re-check their own stop flag before trying again.
	 */
	public final boolean throttle(int timeoutMS, boolean checkContainers) {
		long start = System.nanoTime();
		boolean proceed = false;
		while (!proceed && !Utils.timeout(start, timeoutMS)) {
			proceed = doThrottle(checkContainers);
		}
		return proceed;
	}

	/**
	 * Checks fetch, then containers (only when asked), then emit, returning false at the first
	 * limit reached. Example: with fetchThreads 4 and fetchCounter at 4, it sleeps 100 ms and
	 * returns false.
	 */
	private boolean doThrottle(boolean checkContainers) {
		int f = fetchCounter.get();
		if (f >= fetchThreads) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("In-flight fetch batches: {}; throttling for 100ms...", f);
			}
			Utils.sleep(100);
			return false;
		}
		if (checkContainers) {
			int c = containerCounter.get();
			// Unlike the other checks this comparison is strict: with fetchThreads 4, a container
			// count of 4 proceeds and 5 throttles.
			if (c > fetchThreads) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("In-flight containers: {}; throttling for 100ms...", c);
				}
				Utils.sleep(100);
				return false;
			}
		}
		int e = emitCounter.get();
		if (e >= emitThreads) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("In-flight emit batches: {}; throttling for 100ms...", e);
			}
			Utils.sleep(100);
			return false;
		}
		return true;
	}

}
