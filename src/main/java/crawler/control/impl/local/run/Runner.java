package crawler.control.impl.local.run;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.EmbeddedContentContainer;
import crawler.common.FetchItem;
import crawler.common.util.Utils;
import crawler.control.CrawlController.Status;
import crawler.control.impl.local.LocalCrawlController;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.consumer.ContainerConsumer;
import crawler.control.impl.local.run.consumer.EmitConsumer;
import crawler.control.impl.local.run.consumer.FetchConsumer;
import crawler.control.impl.local.run.producer.FetchProducer;
import crawler.crawldb.StoreException;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the fetch, embedded, and emit phases.
 * <p>
 * {@link RunnerThread}s are responsible for actual execution, and this class
 * instantiates and runs them. Insofar as {@link RunnerThread}s communicate via
 * {@link #fetchQueue}, {@link #containerQueue}, and {@link #emitQueue}, this
 * class needs only wire them together and respond to start, stop-cleanly, and
 * abort events as necessary.
 */
public class Runner extends Thread {

	private static final Logger LOG = LoggerFactory.getLogger(RunnerThread.class);

	private Crawler crawler;
	private CrawlDB crawlDB;
	private AtomicReference<Status> status;
	private AtomicLong endTime;
	private AtomicBoolean stopped;
	private AtomicBoolean aborted;

	private int fetchThreads;
	private int emitThreads;
	private boolean diagnosticMode;

	private AtomicInteger fetchCounter;
	private AtomicInteger containerCounter;
	private AtomicInteger emitCounter;

	// Kept for starting, aborting and joining
	private RunnerThread[] runnerThreads;

	// The main Producer. Needed for better control (e.g. stopping it or
	// identifying it in log output).
	private FetchProducer fetchProducer;

	// The main Consumers. Needed for better control (e.g. stopping them or
	// identifying them in log output).
	private FetchConsumer fetchConsumer;
	private ContainerConsumer containerConsumer;
	private EmitConsumer emitConsumer;

	private BlockingQueue<Future<Collection<FetchItem>>> fetchQueue;
	private BlockingQueue<EmbeddedContentContainer> containerQueue;
	private BlockingQueue<Future<Collection<CrawlItem>>> emitQueue;

	private Thread prefetchThread;
	private AtomicBoolean stopPrefetch;

	public Runner(Crawler crawler, CrawlDB crawlDB, AtomicReference<Status> status, AtomicLong endTime) {

		this.crawler = crawler;
		this.crawlDB = crawlDB;
		this.status = status;
		this.endTime = endTime;

		this.stopped = new AtomicBoolean(false);
		this.aborted = new AtomicBoolean(false);

		fetchThreads = crawler.getConfig().getGlobalInteger("fetchThreads");
		fetchCounter = new AtomicInteger(0);
		fetchQueue = new LinkedBlockingQueue<Future<Collection<FetchItem>>>();

		containerCounter = new AtomicInteger(0);
		containerQueue = new LinkedBlockingQueue<EmbeddedContentContainer>();

		emitThreads = crawler.getConfig().getGlobalInteger("emitThreads");
		emitCounter = new AtomicInteger(0);
		emitQueue = new LinkedBlockingQueue<Future<Collection<CrawlItem>>>();

		diagnosticMode = crawler.getConfig().getGlobalBoolean("diagnosticMode", Boolean.valueOf("false"));

		setName(crawler.getID() + "-" + this.getClass().getSimpleName());

		setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				((LocalCrawlController) crawler.getCrawlController()).fatalError("Failed inside " + t.getName(), e);
			}
		});

		// The order matters: abort() skips index 0 as the producer and treats every later slot as
		// a consumer.
		runnerThreads = new RunnerThread[4];
		runnerThreads[0] = fetchProducer = new FetchProducer(crawler, this.crawlDB);
		runnerThreads[1] = fetchConsumer = new FetchConsumer(crawler, this.crawlDB);
		runnerThreads[2] = containerConsumer = new ContainerConsumer(crawler, this.crawlDB);
		// Writing into runnerThreads.length - 1 keeps the EmitConsumer last if the array grows.
		runnerThreads[runnerThreads.length - 1] = emitConsumer = new EmitConsumer(crawler, this.crawlDB);

		// Every RunnerThread shares the same counters and queues, so throttle() in any of them
		// sees load from the whole pipeline.
		for (RunnerThread rt : runnerThreads) {
			rt.fetchThreads = fetchThreads;
			rt.fetchCounter = fetchCounter;
			rt.fetchQueue = fetchQueue;

			rt.containerCounter = containerCounter;
			rt.containerQueue = containerQueue;

			rt.emitThreads = emitThreads;
			rt.emitCounter = emitCounter;
			rt.emitQueue = emitQueue;

			rt.diagnosticMode = diagnosticMode;

			rt.setName(crawler.getID() + "-" + rt.getClass().getSimpleName());

			rt.setUncaughtExceptionHandler(getUncaughtExceptionHandler());
		}

		// The body reads stopPrefetch when it runs, which is always after the constructor has set
		// that field.
		prefetchThread = new Thread() {
			@Override
			public void run() {
				crawler.doPreFetch(stopPrefetch, fetchQueue, fetchCounter);
			}
		};

		stopPrefetch = new AtomicBoolean(false);

	}

	public void stopCleanly() {

		// Only the first call does the shutdown; later calls, including the one run() makes after
		// the producer ends, return at once without waiting.
		if (stopped.compareAndSet(false, true)) {

			// Setting the prefetch flag first lets a prefetch still running in run() end early, so
			// run() sees the stop and starts no RunnerThreads.
			stopPrefetch.set(true);

			// Ask the FetchProducer to stop
			if (fetchProducer.isAlive()) {
				fetchProducer.stopCleanly();
				LOG.info("Waiting on {}...", fetchProducer.getClass().getSimpleName());
				Utils.doThreadJoin(fetchProducer);
			}

			// Allow the crawler to stop any fetching still in progress
			crawler.stopFetching();

			// Wait until the Fetchers have terminated
			while (0 != fetchCounter.get()) {
				if (aborted.get()) {
					break;
				}
				Utils.sleep(100);
			}

			// Stop the FetchConsumer once no fetch batches are in flight
			fetchConsumer.stopCleanly();
			LOG.info("Waiting on {}...", fetchConsumer.getClass().getSimpleName());
			Utils.doThreadJoin(fetchConsumer);

			// Then stop the ContainerConsumer
			containerConsumer.stopCleanly();
			LOG.info("Waiting on {}...", containerConsumer.getClass().getSimpleName());
			Utils.doThreadJoin(containerConsumer);

			// We should not terminate the EmitConsumer until all in-flight
			// emit batches are done
			while (0 != emitCounter.get()) {
				if (aborted.get()) {
					break;
				}
				Utils.sleep(100);
			}

			// Ask the EmitConsumer to stop
			emitConsumer.stopCleanly();
			LOG.info("Waiting on {}...", emitConsumer.getClass().getSimpleName());
			Utils.doThreadJoin(emitConsumer);

		}

	}

	public void abort() {

		// Runs at most once; it does not wait on the counters, and interrupts each thread after
		// asking it to stop.
		if (aborted.compareAndSet(false, true)) {

			// Ask the FetchProducer to stop
			LOG.info("Aborting {}...", fetchProducer.getClass().getSimpleName());
			fetchProducer.stopCleanly();
			fetchProducer.interrupt();

			// Offer the crawler the ability to stop
			crawler.stopFetching();

			// Wait for the FetchProducer first
			Utils.doThreadJoin(fetchProducer);

			// But DO stop all the Consumers
			for (int i = 1; i < runnerThreads.length; i++) {
				RunnerThread rt = runnerThreads[i];
				LOG.info("Aborting {}...", rt.getClass().getSimpleName());
				rt.stopCleanly();
				rt.interrupt();
				Utils.doThreadJoin(rt);
			}

		}

	}

	@Override
	public void run() {

		// RUNNING is set before the prefetch, so a stop arriving during the prefetch still sees a
		// running crawl.
		status.set(Status.RUNNING);

		// Run the prefetch to completion before starting the RunnerThreads
		prefetchThread.start();

		try {
			prefetchThread.join();
		} catch (InterruptedException e) {
			// This is really unlikely and probably unrecoverable
			LOG.error("Error while waiting for prefetch", e);
		}

		// A stop during the prefetch skips starting the RunnerThreads; status then stays RUNNING
		// and no FINISHED step runs here.
		if (stopped.get()) {
			// Don't start anything, it's stopped already!
			return;
		}

		for (RunnerThread rt : runnerThreads) {
			rt.start();
		}

		// The producer ending is what marks a natural finish; a stop or abort from outside ends
		// the wait too.
		while (!stopped.get() && !aborted.get() && fetchProducer.isAlive()) {
			Utils.sleep(100);
		}

		if (!stopped.get() && !aborted.get()) {

			// The FetchProducer has finished on its own, so wind down the rest
			stopCleanly();

			// The compareAndSet makes the persist and FINISHED step run only when nothing else
			// moved status off RUNNING meanwhile.
			if (status.compareAndSet(Status.RUNNING, Status.FINISHING)) {
				try {
					crawlDB.updateInfoMap();
					crawlDB.persist();
				} catch (StoreException e) {
					// Again, this is really unlikely and probably
					// unrecoverable
					throw new RuntimeException(e);
				}
				endTime.set(System.currentTimeMillis());
				status.set(Status.FINISHED);
			}

		}

	}

}
