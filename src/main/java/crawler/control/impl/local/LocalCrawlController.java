/*
 * Drives one crawl through its lifecycle by moving a shared status value between states and
 * handing the crawl work to a background Runner. init reads the global settings and installs a
 * link checker, link rewriter and refresh policy into the full config. setCrawlerAndStore must
 * then supply the crawler and build the CrawlDB, and only after that can start open the DB and
 * launch the runner. The status and end time are atomics handed to the runner, and getStatus reads
 * them with no lock. stop, abort and shutdown wind the run down, while fatalError records each
 * failure and tears everything down on a separate thread.
 */
package crawler.control.impl.local;

import com.google.inject.Injector;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.common.LinkChecker;
import crawler.common.LinkRewriter;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.refresh.ChainedRefreshPolicy;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.refresh.impl.AllOrNothingRefreshPolicy;
import crawler.common.refresh.impl.BatchIncrementalCrawlingRefreshPolicy;
import crawler.common.refresh.impl.ErrorsRefreshPolicy;
import crawler.common.refresh.impl.FetchedDateRefreshPolicy;
import crawler.common.refresh.impl.IDExactMatchRefreshPolicy;
import crawler.common.refresh.impl.IDRegexMatchRefreshPolicy;
import crawler.common.refresh.impl.IDStartsWithRefreshPolicy;
import crawler.common.refresh.impl.ScriptRefreshPolicy;
import crawler.common.refresh.impl.SitemapRefreshPolicy;
import crawler.common.script.DefaultScriptRunnerProvider;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.control.CrawlControllerException;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.Runner;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A LocalCrawlController instructs a {@link Crawler} to start, stop, abort, get status and shutdown.
 * 
 */
public class LocalCrawlController implements CrawlController {
	public static final String LINK_QUEUE_COUNTER = "linkQueue";
	public static final String FETCHED_COUNTER = "fetchedItems";
	public static final String NEW_COUNTER = "newItems";
	public static final String PARSED_COUNTER = "parsedItems";
	public static final String TRANSFORMED_COUNTER = "transformedItems";
	public static final String EMITTED_COUNTER = "emittedItems";
	public static final String DISCARDED_COUNTER = "discardedItems";
	public static final String DELETED_COUNTER = "deletedItems";
	public static final String FAILED_COUNTER = "failedItems";
	
	/**
	 * Lists every counter name the controller reports; in this class only LINK_QUEUE_COUNTER is
	 * written, in getStatus.
	 */
	public static final String[] COUNTERS = new String[] { LINK_QUEUE_COUNTER, FETCHED_COUNTER, NEW_COUNTER,
			PARSED_COUNTER, TRANSFORMED_COUNTER, EMITTED_COUNTER, DISCARDED_COUNTER, DELETED_COUNTER, FAILED_COUNTER };
	
	private static final Logger LOG = LoggerFactory.getLogger(LocalCrawlController.class);
	
	/**
	 * Lets only one fatalError call at a time record its exception and check the status, so only
	 * the first one sets ERROR and starts the teardown thread.
	 */
	private final Lock fatalErrorLock = new ReentrantLock();
	protected CrawlConfig.View config;
	protected Crawler crawler;
	protected CrawlDB crawlDB;
	/**
	 * Start and end times are epoch milliseconds, and 0 means not started or not ended yet; init
	 * and start reset them.
	 */
	private AtomicLong startTime = new AtomicLong(0L);
	private AtomicLong endTime = new AtomicLong(0L);
	/**
	 * Shared with the Runner and read by unsynchronized methods, so changes go through
	 * compareAndSet or set on this reference.
	 */
	private AtomicReference<Status> status = new AtomicReference<>(Status.READY);
	private Runner runner;
	private boolean diagnosticMode;
	/**
	 * Collects every exception made by fatalError until the next init clears it.
	 */
	private List<CrawlControllerException> exceptions = new ArrayList<>();
	private Injector injector;

	@Override
	public void init(CrawlConfig.View config) throws ComponentInitException {
		this.config = config;
		this.injector = config.getFullConfig().getInjector();
		startTime.set(0L);
		endTime.set(0L);
		this.exceptions.clear();
		// diagnosticMode must be read before the setup calls below, because they pass it to the
		// LinkChecker, LinkRewriter and ChainedRefreshPolicy.
		this.diagnosticMode = this.config.getGlobalBoolean("diagnosticMode", Boolean.valueOf("false"));
		setupLinkLegality();
		setupLinkRewriting();
		setupRefreshPolicy();
		status.set(Status.READY);
	}

	@Override
	public void setCrawlerAndStore(Crawler crawler, Store store) throws ComponentInitException {
		this.crawler = crawler;
		// The CrawlDB is only built here; start opens it, or reopens it on a restart.
		this.crawlDB = new CrawlDB(crawler, store);
	}
	
	@Override
	public synchronized void start() throws CrawlControllerException {
		LOG.info("start() called");
		config.getFullConfig().setController(this);
		// Only READY or STOPPED can move to STARTING. Any other status, including FINISHED, throws
		// because permitFinished is false.
		changeStatus("start()", Status.STARTING, false, Status.READY, Status.STOPPED);
		if (!crawler.isActive()) {
			throw new CrawlControllerException(
					"start() cannot be called after shutdown() has been called, make a new Crawler");
		}
		LOG.info("STARTING...");
		this.startTime.set(System.currentTimeMillis());
		this.endTime.set(0L);
		try {
			if (this.crawlDB.isOpen()) {
				this.crawlDB.reopen();
			} else {
				this.crawlDB.open();
			}
		} catch (ComponentInitException | StoreException e) {
			// fatalError sets ERROR and starts the teardown before the returned exception is
			// thrown here.
			throw fatalError("Failed to open the crawldb", e);
		}
		// Captures the current status (STARTING after the change above) so the loop below can poll
		// every 100 ms until the runner or a fatal error moves it.
		Status waitStatus = Status.valueOf(status.get().name());
		this.runner = new Runner(crawler, crawlDB, status, endTime);
		this.runner.start();
		// wait until status takes effect
		while (status.get().equals(waitStatus)) {
			Utils.sleep(100);
		}
	}

	@Override
	public synchronized void stop() throws CrawlControllerException {
		LOG.info("stop() called");
		// Only RUNNING can move to STOPPING. FINISHED returns quietly and any other status throws.
		if (!changeStatus("stop()", Status.STOPPING, true, Status.RUNNING)) {
			LOG.info("crawler is FINISHED already");
			return;
		}
		LOG.info("STOPPING...");
		// The runner is asked to stop and then joined, so the crawl DB is written only after the
		// runner thread has ended.
		this.runner.stopCleanly();
		Utils.doThreadJoin(this.runner);
		// If a fatal error moved the status to ERROR during the join, nothing is persisted and the
		// status stays ERROR.
		if (status.get().equals(Status.STOPPING)) {
			try {
				this.crawlDB.updateInfoMap();
				this.crawlDB.persist();
			} catch (StoreException e) {
				throw fatalError("Failed to stop()", e);
			}
			status.set(Status.STOPPED);
			this.endTime.set(System.currentTimeMillis());
		}
		LOG.info("status={}", status.get().name());
	}

	@Override
	public synchronized void abort() throws CrawlControllerException {
		LOG.info("abort() called");
		// Unlike stop, the status is only checked here; fatalError then moves it to ERROR.
		if (!checkStatus("abort()", true, Status.RUNNING)) {
			LOG.info("crawler is FINISHED already");
			return;
		}
		LOG.info("ABORTING...");
		// The returned exception is not thrown; the abort is kept in the exceptions list instead.
		fatalError("Aborted", (Throwable) null);
	}

	@Override
	public synchronized void shutdown() {
		LOG.info("shutdown() called");
		// A crawler that has been shut down reports itself inactive, so a repeated call only logs.
		if (null == this.crawler || !this.crawler.isActive()) {
			LOG.info("shutdown() was already called");
		} else {
			LOG.info("SHUTTING DOWN...");
			try {
				// A running crawl is stopped first so the crawl DB is persisted before it is shut
				// down.
				if (status.get().equals(Status.RUNNING)) {
					stop();
				}
				if (config.hasLinkChecker()) {
					config.getLinkChecker().clearCaches();
				}
				this.crawlDB.shutdown();
				LOG.info("SHUTDOWN complete");
			} catch (CrawlControllerException | StoreException e) {
				fatalError("Failed to shutdown()", e);
			} finally {
				// In the finally block, so the crawler is shut down even when stop or the crawl DB
				// shutdown fails.
				this.crawler.shutdown();
			}
		}
	}

	/**
	 * Call this to handle a fatal error (aborts the running job, if necessary, and sets the status to ERROR)
	 * @param msg Error message
	 * @param cause Root cause of the error or null if none
	 * @return Exception to optionally throw
	 */
	public CrawlControllerException fatalError(String msg, Throwable cause) {
		boolean locked = false;
		// Waits for the lock in 100 ms steps and retries after an interrupt, but stops waiting
		// once the status is ERROR; such a later caller goes on without the lock and only records
		// its exception.
		while (!locked && !status.get().equals(Status.ERROR)) {
			try {
				locked = fatalErrorLock.tryLock(100L, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
		}
		final CrawlControllerException exception;
		try {
			exception = null == cause ? new CrawlControllerException(msg) : new CrawlControllerException(msg, cause);
			exceptions.add(exception);
			// Only the first error to get here sets ERROR and starts the teardown; later ones only
			// add to the exceptions list.
			if (!status.get().equals(Status.ERROR)) {
				status.set(Status.ERROR);
				// The teardown runs on its own thread so fatalError returns at once; joining the
				// runner on the caller's thread would never end if the caller were the runner
				// thread itself.
				Thread t = new Thread(config.getID() + "-fatal-error-handler") {
					@Override
					public void run() {
						LOG.error("FATAL ERROR", exception);
						if (null != crawler) {
							crawler.shutdown();
						}
						if (null != runner) {
							runner.abort();
							Utils.doThreadJoin(runner);
						}
						if (null != crawlDB) {
							try {
								crawlDB.shutdown();
							} catch (Throwable t) {
								LOG.error("Failed to shutdown() the crawldb", t);
							}
						}
						runner = null;
						// The end time is set only after the crawler, runner and crawl DB have
						// been shut down.
						endTime.set(System.currentTimeMillis());
						LOG.error("status=ERROR", exception);
					};
				};
				t.start();
			}
		}
		finally {
			if (locked) {
				fatalErrorLock.unlock();
			}
		}
		return exception;
	}
	
	@Override
	public CrawlStatus getStatus() {
		try {
			// The link-queue counter is refreshed from the size of CANDIDATES_MAP only while the
			// crawl DB is open; otherwise its last stored value is reported.
			if (null != crawlDB && crawlDB.isOpen()) {
				crawler.getCounters().set(LINK_QUEUE_COUNTER, crawlDB.getMapSize("CANDIDATES_MAP"));
			}
			CrawlStatus status = new CrawlStatus(config.getID(), this.status.get(), this.startTime.get(),
					this.endTime.get(), crawler.getCounters().deepCopy());
			return status;
		} catch (StoreException e) {
			// getStatus declares no checked exception, so a StoreException is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized List<CrawlControllerException> getExceptions() {
		// Returns null, not an empty list, when there were no errors; otherwise it returns the
		// live list itself.
		return this.exceptions.isEmpty() ? null : this.exceptions;
	}

	@Override
	public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
		// The LinkedHashMap keeps error order: start links, then chunk size, then regexes. The
		// keys differ between the three checks, so putAll does not overwrite across them.
		Map<String, String> errors = new LinkedHashMap<>();
		errors.putAll(validateStartLinks(testConfig));
		errors.putAll(validateChunkSize(testConfig));
		errors.putAll(validateRegexProps(testConfig));
		if (!errors.isEmpty()) {
			throw new CrawlConfigException(errors);
		}
	}
	
	protected Map<String, String> validateChunkSize(CrawlConfig.View testConfig) {
		HashMap<String, String> errors = new LinkedHashMap<>();
		// Zero or a negative size is rejected; for example 0 adds an error, while 1 passes.
		if (0 >= testConfig.getGlobalInteger("chunkSize")) {
			errors.put("chunkSize", "chunkSize must be > 0");
		}
		return errors;
	}

	protected Map<String, String> validateStartLinks(CrawlConfig.View testConfig) {
		HashMap<String, String> errors = new LinkedHashMap<>();
		if (0 == testConfig.getGlobalStringArray("startLinks").length) {
			errors.put("startLinks", "startLinks must contain at least 1 item");
		}
		// Each problem replaces the earlier message under the same key; for example ["", "a^b"]
		// reports only the '^' message.
		for (String startLink : testConfig.getGlobalStringArray("startLinks")) {
			if (startLink.trim().length() < 1) {
				errors.put("startLinks", "Blank start-link specified");
			}
			if (startLink.contains("^")) {
				errors.put("startLinks", "Start-link '" + startLink + "' contains '^' (the embedded-content separator)");
			}
		}
		return errors;
	}

	protected Map<String, String> validateRegexProps(CrawlConfig.View testConfig) {
		String[] regexProps = new String[] { "includeRegexes", "excludeRegexes", "refreshIDRegexes" };
		HashMap<String, String> errors = new LinkedHashMap<>();
		for (String regexProp : regexProps) {
			String[] regexes = testConfig.getGlobalStringArray(regexProp);
			// An unset property is skipped. Each bad regex overwrites the previous message, so
			// only the last malformed regex per property is reported.
			if (null != regexes) {
				for (String regex : regexes) {
					try {
						Pattern.compile(regex);
					} catch (PatternSyntaxException e) {
						errors.put(regexProp, "Mal-formatted regex specified: '" + regex + "'");
					}
				}
			}
		}
		return errors;
	}
	
	/**
	 * Moves the status to the new status, but only if it is currently in one of the legal statuses.
	 * 
	 * @param method Method used to log the error, if thrown [ie. start(), stop(), abort()]
	 * @param newStatus New status
	 * @param permitFinished Whether to return false if the current status is {@link Status.FINISHED}
	 * @param legalStatuses Accepted current statuses
	 * @return false if the new status is valid, but can't be set because the current status is {@link Status.FINISHED}
	 * @throws CrawlControllerException if the new status is invalid
	 */
	protected boolean changeStatus(String method, Status newStatus, boolean permitFinished, Status... legalStatuses)
			throws CrawlControllerException {
		// compareAndSet tries each legal status in turn, so the check and the change are a single
		// atomic step against the runner. For example, stop with RUNNING returns true, with
		// FINISHED returns false, and with READY throws.
		for (Status s : legalStatuses) {
			if (status.compareAndSet(s, newStatus)) {
				return true;
			}
		}
		if (permitFinished && status.get().equals(Status.FINISHED)) {
			return false;
		}
		throw new CrawlControllerException(method + " cannot be called right now, status=" + status.get().name());
	}

	/**
	 * Just checks the status is one of the acceptedStatuses
	 * 
	 * @param method Method used to log the error, if thrown [ie. start(), stop(), abort()]
	 * @param permitFinished Whether to return false if the current status is {@link Status.FINISHED}
	 * @param acceptedStatuses Accepted current statuses
	 * @return false if the current status is valid, but is {@link Status.FINISHED}
	 * @throws CrawlControllerException if the current status is invalid
	 */
	protected boolean checkStatus(String method, boolean permitFinished, Status... acceptedStatuses)
			throws CrawlControllerException {
		// Unlike changeStatus, this leaves the status unchanged.
		for (Status s : acceptedStatuses) {
			if (s.equals(status.get())) {
				return true;
			}
		}
		if (permitFinished && status.get().equals(Status.FINISHED)) {
			return false;
		}

		throw new CrawlControllerException(method + " cannot be called right now, status=" + status.get().name());
	}	

	protected CrawlDB getCrawlDB() {
		return crawlDB;
	}

	public LinkChecker getLinkChecker(boolean diagnosticMode) {
		return new LinkChecker(10000, diagnosticMode);
	}

	private void setupRefreshPolicy() throws ComponentInitException {
		// refreshAll overrides every other refresh setting below.
		if (config.getGlobalBoolean("refreshAll")) {
			config.getFullConfig().setRefreshPolicy(AllOrNothingRefreshPolicy.ALL);
		} else {
			List<RefreshPolicy> policies = new ArrayList<>();
			if (config.getGlobalBoolean("refreshErrors")) {
				policies.add(new ErrorsRefreshPolicy());
			}
			if (config.getGlobalBoolean("refreshStartLinks")) {
				policies.add(new IDExactMatchRefreshPolicy(config.getGlobalStringArray("startLinks")));
			}
			int refreshOlderThan = config.getGlobalInteger("refreshOlderThan");
			// The value -1 turns off age-based refresh.
			if (-1 != refreshOlderThan) {
				policies.add(new FetchedDateRefreshPolicy(refreshOlderThan));
			}
			String[] refreshIDPrefixes = config.getGlobalStringArray("refreshIDPrefixes");
			if (null != refreshIDPrefixes) {
				policies.add(new IDStartsWithRefreshPolicy(refreshIDPrefixes));
			}
			String[] refreshIDRegexes = config.getGlobalStringArray("refreshIDRegexes");
			if (null != refreshIDRegexes) {
				policies.add(new IDRegexMatchRefreshPolicy(refreshIDRegexes));
			}
			String refreshScript = config.getGlobalString("refreshScript");
			if (null != refreshScript) {
				policies.add(new ScriptRefreshPolicy(refreshScript,
						injector.getProvider(DefaultScriptRunnerProvider.class).get().get()));
			}

            if (config.getGlobalBoolean("batch_incremental_crawling", false)) {
                policies.add(new BatchIncrementalCrawlingRefreshPolicy());
            }

            if (config.getGlobalBoolean("sitemap_incremental_crawling", false)) {
                policies.add(new SitemapRefreshPolicy(config));
            }

			// The policies are chained in the order they were added. With none, NOTHING is
			// installed, so no item is refreshed.
			config.getFullConfig().setRefreshPolicy(policies.isEmpty() ? AllOrNothingRefreshPolicy.NOTHING
					: new ChainedRefreshPolicy(policies, diagnosticMode));
			if (policies.isEmpty()) {
				LOG.warn("No refresh-policy configured, no items will be refreshed!");
			}
		}
	}

	private void setupLinkLegality() throws ComponentInitException {
		boolean restrictToTree = config.getGlobalBoolean("restrictToTree", Boolean.valueOf("true"));
		String[] excludeExt = config.getGlobalStringArray("excludeExtensions");
		String[] includeExt = config.getGlobalStringArray("includeExtensions");
		String[] excludeRegexes = config.getGlobalStringArray("excludeRegexes");
		String[] includeRegexes = config.getGlobalStringArray("includeRegexes");
		// restrictToTree defaults to true, so by default a LinkChecker is built even with no
		// include or exclude settings.
		boolean checkLinkLegality = null != excludeExt || null != includeExt || null != excludeRegexes
				|| null != includeRegexes || restrictToTree;
		if (checkLinkLegality) {
			LinkChecker linkChecker = getLinkChecker(diagnosticMode);
			if (null != excludeExt) {
				linkChecker.addExcludeExtRegexes(linkChecker.makeExtRegexes(excludeExt, false));
			}
			if (null != includeExt) {
				linkChecker.addIncludeExtRegexes(linkChecker.makeExtRegexes(includeExt, true));
			}
			if (null != excludeRegexes) {
				linkChecker.addExcludeRegexes(excludeRegexes);
			}
			if (null != includeRegexes) {
				linkChecker.addIncludeRegexes(includeRegexes);
			}
			if (restrictToTree) {
				try {
					// The tree regexes are built from the start links; a URISyntaxException from
					// that step makes init fail.
					linkChecker.addTreeRegexes(LinkChecker.makeTreeRegexes(config.getGlobalStringArray("startLinks"),
							config.getGlobalStringArray("legalURISchemes"),
							config.getGlobalStringArray("restrictToTreeIgnoredHostPrefixes"),
							config.getGlobalBoolean("restrictToTreeAllowSubdomains", Boolean.valueOf("false")),
							config.getGlobalBoolean("restrictToTreeUseHostAndPath", Boolean.valueOf("false"))));
				} catch (URISyntaxException e) {
					throw new ComponentInitException("Failed to initialize the LinkChecker", e);
				}
			}
			// Compiled once, after every include, exclude and tree rule has been added.
			linkChecker.compile();
			LOG.info("LinkChecker configuration: {}{} ", Utils.NEWLINE, Utils.tab(linkChecker.toString(), 1));
			config.getFullConfig().setLinkChecker(linkChecker);
		}
	}
	
	private void setupLinkRewriting() throws ComponentInitException {
		String rewriteLinkScript = config.getGlobalString("rewriteLinkScript", "");
		// The default is an empty string, so a missing, blank or whitespace-only script installs
		// no rewriter.
		if (null != rewriteLinkScript && !rewriteLinkScript.trim().isEmpty()) {
			LinkRewriter lw = new LinkRewriter(rewriteLinkScript, diagnosticMode,
					injector.getProvider(DefaultScriptRunnerProvider.class).get().get());
			config.getFullConfig().setLinkRewriter(lw);
		}
	}

}
