/*
 * Takes embedded-content containers from containerQueue and opens each on a pool of fetchThreads
 * workers. Each worker reads a container's items in chunks of chunkSize and has CrawlDB process
 * each chunk. Clean items go to crawler.doEmit, while errored or discarded ones go straight onto
 * emitQueue as completed futures, and every batch adds one to emitCounter. Each container path
 * records a final status through finishEmbeddedItems and releases its containerCounter slot. After
 * a stop, containers still queued are recorded as STOPPED without being opened.
 */
package crawler.control.impl.local.run.consumer;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;
import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.EmbeddedFetchItem;
import crawler.common.util.NoOpFuture;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.crawldb.CrawlDB.EmbeddedStatus;
import crawler.control.impl.local.run.RunnerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerConsumer extends RunnerThread {

	private static final Logger LOG = LoggerFactory.getLogger(ContainerConsumer.class);

	/**
	 * Field initializers run after super() has set crawler, so reading the config here works.
	 */
	private final int chunkSize = crawler.getConfig().getGlobalInteger("chunkSize");
	private final boolean trackEmbeddedIDs = crawler.getConfig().getGlobalBoolean("trackEmbeddedIDs", Boolean.valueOf("true"));

	private final ExecutorService exec;

	/**
	 * Volatile because the pool workers in CCRunner read this flag while another thread sets it.
	 */
	private volatile boolean stopped;

	public ContainerConsumer(Crawler crawler, CrawlDB crawlDB) {
		super(crawler, crawlDB);
		int fetchThreads = crawler.getConfig().getGlobalInteger("fetchThreads");
		// The pool size comes from config because the inherited fetchThreads is assigned only
		// after this constructor returns.
		exec = Executors.newFixedThreadPool(fetchThreads, new ThreadFactory() {
			private AtomicInteger threadIDCounter = new AtomicInteger(0);

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName(crawler.getID() + "-" + ContainerConsumer.class.getSimpleName() + "-runner-" + threadIDCounter.getAndIncrement());
				// newThread runs only when a task is submitted, after start, so by then Runner has
				// set this thread's handler.
				t.setUncaughtExceptionHandler(ContainerConsumer.this.getUncaughtExceptionHandler());
				return t;
			}
		});
	}

	@Override
	public void stopCleanly() {
		stopped = true;
	}

	@Override
	public void run() {

		while (!stopped) {

			try {

				// Waits at most 100 ms so the stop flag is rechecked even when the queue is idle;
				// null means nothing arrived.
				EmbeddedContentContainer ecc = Utils.dequeue(containerQueue, 100);

				if (null != ecc) {
					exec.submit(new CCRunner(ecc));
				}

			} catch (RuntimeException e) {
				// Stops the loop and interrupts the pool workers before rethrowing to the
				// uncaught-exception handler.
				stopped = true;
				exec.shutdownNow();
				throw e;
			}

		}

		// shutdown lets already-submitted CCRunners finish; any that have not started yet see
		// stopped and record their container as STOPPED.
		exec.shutdown();

		LOG.info("Waiting for the 'containerExectutor' to terminate...");

		// Anything still queued was never opened
		while (!containerQueue.isEmpty()) {
			// Leftover containers release their containerCounter slots here; otherwise the counter
			// would stay above zero.
			finishUnopenedContainer(Utils.dequeue(containerQueue));
		}

		Utils.waitForTermination(exec);

	}

	/**
	 * Records empty ID sets with STOPPED; the decrement is in finally so the slot is freed even if
	 * the DB call throws.
	 */
	private void finishUnopenedContainer(EmbeddedContentContainer ecc) {
		try {
			crawlDB.finishEmbeddedItems(ecc, Collections.<String> emptySet(), Collections.<String> emptySet(), Collections.<String, Integer> emptyMap(),
				EmbeddedStatus.STOPPED);
		} finally {
			containerCounter.decrementAndGet();
		}
	}

	// Returns the part of an integer ID before its last SEP_CHAR, or null if
	// the ID isn't of that form
	private static String getParentOfIntegerID(String id) {

		// Example with separator S: "abcS12" gives idx 3, trailing chars are digits, returns
		// "abc"; "S12" (idx 0) and "abcS" (separator last) return null.
		int idx = id.lastIndexOf(EmbeddedContent.SEP_CHAR);
		// The separator must be neither the first nor the last char
		if (idx <= 0 || idx == id.length() - 1) {
			LOG.warn("Invalid integer ID: [ {} ]", id);
			return null;
		}

		for (int i = id.length() - 1; i > idx; i--) {
			if (!Character.isDigit(id.charAt(i))) {
				LOG.warn("Invalid integer ID: [ {} ]", id);
				return null;
			}
		}

		return id.substring(0, idx);

	}

	/**
	 * Per-container state; ids, discardedIDs and integerIDs accumulate across all chunks and go to
	 * finishEmbeddedItems at the end. It is submitted to the pool as a Runnable, not started as a
	 * thread.
	 */
	private class CCRunner extends Thread {

		private final EmbeddedContentContainer ecc;
		private final Set<String> ids;
		private final Set<String> discardedIDs;
		private final Map<String, Integer> integerIDs;

		/**
		 * Set by a next() failure or any exception; ends the chunk loop and makes the final status
		 * ERROR.
		 */
		private boolean error;

		public CCRunner(EmbeddedContentContainer ecc) {
			this.ecc = ecc;
			this.ids = new HashSet<String>();
			this.discardedIDs = new HashSet<String>();
			this.integerIDs = new HashMap<String, Integer>();
		}

		@Override
		public void run() {

			if (stopped) {
				finishUnopenedContainer(ecc);
				return;
			}

			try {

				long openDate = System.currentTimeMillis();

				try {
					ecc.open();
				} catch (Exception e) {

					crawler.getCounters().inc("fetchedItems");
					crawler.getCounters().inc("failedItems");

					// The error item's ID is the container's fetched ID plus "^". It is emitted
					// alone as a completed future so emitCounter still tracks it.
					EmbeddedFetchItem eFI = new EmbeddedFetchItem(ecc, new EmbeddedContent(ecc.getContainerFetchedID() + "^"), openDate);
					eFI.setError(new CrawlItemException("Embedded open() failure", e, CrawlPhase.FETCH));

					LOG.error("Embedded open() failure: {}{}", Utils.NEWLINE, Utils.tab(eFI.toString(), 1));

					crawlDB.finishEmbeddedItems(ecc, ids, discardedIDs, integerIDs, EmbeddedStatus.ERROR);

					Utils.enqueue(emitQueue, new NoOpFuture<>(Collections.singleton(eFI.getCrawlItem())));
					emitCounter.incrementAndGet();

					return;

				}

				try {
					while (ecc.hasNext() && !error) {

						Set<EmbeddedFetchItem> eFIs = new HashSet<EmbeddedFetchItem>(chunkSize);
						fetchEmbeddedChunk(eFIs);

						processEmbeddedChunk(eFIs);

						if (!error) {
							// Wait until there's room in the emit queue (or
							// times out)
							boolean proceed;
							// Containers are not counted here because this worker holds a
							// container slot itself. The stop flag is checked after each throttle
							// attempt of up to 500 ms.
							do {
								// Periodic checks for a stop causes a break
								// before finish
								proceed = throttle(500, false);
								if (stopped) {
									// The finally block still closes the container and frees its
									// slot after this early return.
									crawlDB.finishEmbeddedItems(ecc, ids, discardedIDs, integerIDs, EmbeddedStatus.STOPPED);
									return;
								}
							} while (!proceed);
						}

					}
				} catch (Exception e) {
					// This is unlikely but is probably not recoverable
					error = true;
					LOG.error("Embedded content error", e);
				}

				crawlDB.finishEmbeddedItems(ecc, ids, discardedIDs, integerIDs, error ? EmbeddedStatus.ERROR : EmbeddedStatus.FINISHED);

			} finally {
				try {
					ecc.close();
				} finally {
					containerCounter.decrementAndGet();
					// Runs after close and the counter release, so CrawlDB is told about a
					// container that stopped only once its slot is free.
					if (ecc.stopped()) {
						crawlDB.resumeContainerStopped(ecc);
					}
				}
			}

		}

		private void fetchEmbeddedChunk(Set<EmbeddedFetchItem> eFIs) throws Exception {

			int successCount = 0;

			try {

				// Duplicates are discarded without being added, so a chunk may read more than
				// chunkSize items to fill up.
				while (ecc.hasNext() && eFIs.size() < chunkSize) {

					// The ID is read before next() so a failing next() can still report which item
					// failed.
					String nextID = ecc.peekNextID();
					long fetchedDate = System.currentTimeMillis();

					EmbeddedFetchItem eFI;
					try {
						eFI = new EmbeddedFetchItem(ecc, ecc.next(), fetchedDate);
					} catch (Exception e) {
						error = true;

						crawler.getCounters().inc("fetchedItems");
						crawler.getCounters().inc("failedItems");

						eFI = new EmbeddedFetchItem(ecc, new EmbeddedContent(nextID), fetchedDate);
						eFI.setError(new CrawlItemException("Embedded next() failure", e, CrawlPhase.FETCH));

						LOG.error("Embedded next() failure: {}{}", Utils.NEWLINE, Utils.tab(eFI.toString(), 1));

						// The state of hasNext() can't be relied on after a
						// failure, so end this chunk here
						eFIs.add(eFI);
						break;

					}

					successCount++;
					crawler.getCounters().inc("fetchedItems");

					// Catches repeats within this chunk and, through ids, non-integer IDs tracked
					// in earlier chunks.
					if (eFIs.contains(eFI) || ids.contains(eFI.getID())) {
						// Rare in the grander scheme, this is possible for
						// non-integer IDs
						eFI.discard("Duplicate", crawler.getCounters().getCounter("discardedItems"));
					} else {
						eFIs.add(eFI);
					}

				}

			} catch (Exception e) {
				// This is unlikely but is probably not recoverable
				error = true;
				LOG.error("Embedded content error", e);
			}

			if (successCount > 0) {
				// This is definitely useful, but may be really noisy on
				// embedded-heavy crawls
				LOG.info("Successfully fetched {} embedded item{} from [ {} ]", successCount, 1 == successCount ? "" : "s", ecc.getContainerFetchedID());
			}

		}

		private void processEmbeddedChunk(Set<EmbeddedFetchItem> eFIs) {

			// The IDs CrawlDB reports as discarded are kept so finishEmbeddedItems receives them
			// at the end.
			discardedIDs.addAll(crawlDB.processEmbeddedItems(eFIs));

			if (!eFIs.isEmpty()) {

				Collection<CrawlItem> items = new ArrayList<>(eFIs.size());
				Collection<CrawlItem> skippables = new ArrayList<>();
				for (EmbeddedFetchItem eFI : eFIs) {
					if (trackEmbeddedIDs && !eFI.isError()) {
						// Valid integer IDs are tracked per parent; all others
						// by their own ID
						String parent = eFI.isIntegerID() ? getParentOfIntegerID(eFI.getID()) : null;
						if (null != parent) {
							int counter = -1;
							if (integerIDs.containsKey(parent)) {
								counter = integerIDs.get(parent);
							}
							integerIDs.put(parent, ++counter);
						} else {
							ids.add(eFI.getID());
						}
					}
					(!eFI.isError() && !eFI.isDiscarded() ? items : skippables).add(eFI.getCrawlItem());
				}

				// Clean and skipped items form separate batches, so one chunk can add up to two to
				// emitCounter.
				if (!items.isEmpty()) {
					crawler.doEmit(items, emitQueue);
					emitCounter.incrementAndGet();
				}
				if (!skippables.isEmpty()) {
					Utils.enqueue(emitQueue, new NoOpFuture<>(skippables));
					emitCounter.incrementAndGet();
				}

			}

		}

	}

}
