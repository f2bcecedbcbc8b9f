package com.ixsadex.connectors.anda;

import com.google.inject.Injector;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.FusionSplitter;
import crawler.control.CrawlControllerException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * AndaFetcher wraps the crawler-common Crawler.
 *
 * It uses the Crawler as a library, delegating to it the control of the crawl.  The role of this
 * class is to prepare the crawler and monitor its execution, updating the status of the job and any
 * other connector state necessary to facilitate the fetching.
 *
 * A CrawlConfigProvider supplies the crawl configuration for the job, from which the Crawler is
 * built.
 *
 * The AndaFetcher then invokes Crawler#getCrawlController().start() method, and monitors the
 * crawl periodically until it completes, either through success, failure, or abort.
 *
 * The job status and checkpoint information from the Crawler are stored on the job when the crawl
 * shuts down.
 */
@Slf4j
public class AndaFetcher extends Fetcher {
  public static final String START_JOB_DATE = "start_job_date";

  private final CrawlConfigProvider configProvider;
  private CrawlConfig config;

  private Crawler crawler;
  private AtomicBoolean stopped;
  private AtomicBoolean aborted;
  private AtomicBoolean shutdown;
  private DataSource ds;
  private final Injector injector;
  private long startJobDate;

  @Inject
  public AndaFetcher(Injector injector) {
    this.injector = injector;
    this.configProvider = new DefaultCrawlConfigProvider();
  }

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    config = configProvider.get(job);
    config.setInjector(injector);
    ds = job.getDataSource();
    config.setSplitter(new FusionSplitter());
    config.setPipelineProcessor(job.getPipeline());
    stopped = new AtomicBoolean(false);
    aborted = new AtomicBoolean(false);
    shutdown = new AtomicBoolean(false);
  }

  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    super.start(lastCheckpoint);

    try {
      config.setCheckpoint(lastCheckpoint);
      // The job run id is made available to crawler components as a global string.
      config.setGlobalString("jobRunId", job.getJobStatus().getId());
      crawler = config.buildCrawler();
    } catch (ComponentInitException e) {
      job.getJobStatus().failed(e);
      return;
    }

    try {
      // set the start job date in unix time
      startJobDate = System.currentTimeMillis();

      // arrange for context cl during start() call
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      // The context class loader is switched to this plugin's loader so the crawler can find its
      // classes. It is restored only on success, not when start() throws.
      Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
      crawler.getCrawlController().start();
      // re-set cl
      Thread.currentThread().setContextClassLoader(cl);
    } catch (CrawlControllerException e) {
      job.getJobStatus().failed(e);
      return;
    }

    // Polls the crawler once a second; an interrupt during the sleep aborts the crawl.
    while (running) {
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        abort();
        return;
      }

      CrawlStatus s = crawler.getCrawlController().getStatus();
      setStatus(s);

      if (s.isFinished() || s.isStopped()) {
        break;
      }
      // On error the method returns without calling shutdown, so the checkpoint is not saved from
      // here.
      if (s.isError()) {
        if (!aborted.get()) {
          this.failJob();
        }
        return;
      }
    }

    // FINISHED is set only when the loop ended without a stop or abort request.
    if (!stopped.get() && !aborted.get()) {
      crawler.getConfig().setCrawlState(JobStatus.State.FINISHED);
    }

    shutdown();
  }

  @Override
  public void stop() throws ConnectorException {
    shutdownFusionParser(false);

    if (null != crawler && running) {
      // compareAndSet makes sure a stop happens only once; a stop arriving after an abort does
      // nothing.
      if (stopped.compareAndSet(false, true)) {
        if (!aborted.get()) {
          crawler.getConfig().setCrawlState(JobStatus.State.STOPPED);
          shutdown();

          super.stop();
        }
      }
    }
  }

  public void abort() throws ConnectorException {
    shutdownFusionParser(true);

    if (null != crawler && running) {
      if (aborted.compareAndSet(false, true)) {
        try {
          ClassLoader cl = Thread.currentThread().getContextClassLoader();
          Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
          crawler.getConfig().setCrawlState(JobStatus.State.ABORTED);
          crawler.getCrawlController().abort();
          Thread.currentThread().setContextClassLoader(cl);
        } catch (CrawlControllerException e) {
          job.getJobStatus().failed(e);
          return;
        }

        // The job ends as ABORTED only if the controller abort did not throw.
        job.getJobStatus().end(JobStatus.State.ABORTED);
      }
    }
  }

  private void shutdownFusionParser(boolean abort) {

  }


  private synchronized void shutdown() {
    // The flag makes shutdown happen once, whether it comes from start() or from stop().
    if (shutdown.compareAndSet(false, true)) {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
      crawler.getCrawlController().shutdown();

      // set the checkpoint
      Map<String, Object> params = crawler.getConfig().getCheckpointParams();
      if (params == null) {
        params = new HashMap<>();
      }
      // START_JOB_DATE is saved only for a crawl that ran to completion, so stopped or aborted
      // runs leave no new start date.
      if (!stopped.get() && !aborted.get()) {
        params.put(START_JOB_DATE, startJobDate);
      }
      job.setCheckpoint(params);
      Thread.currentThread().setContextClassLoader(cl);
      // now finish up the framework job status
      CrawlStatus s = crawler.getCrawlController().getStatus();
      setStatus(s);
      if (s.isError()) {
        this.failJob();
      } else {
        // A status that is neither error nor finished is treated as stopped.
        JobStatus.State state = s.isFinished() ? JobStatus.State.FINISHED : JobStatus.State.STOPPED;
        job.getJobStatus().end(state);
      }
      // Clearing running ends the polling loop in start() and makes later stop or abort calls do
      // nothing.
      running = false;
    }
  }

  private synchronized void failJob() {
    // Only the first crawler exception is recorded, and only when the job is not already in
    // EXCEPTION; an empty exception list throws.
    if (!job.getJobStatus().isOneOf(JobStatus.State.EXCEPTION)) {
      job.getJobStatus().failed((Throwable) crawler.getCrawlController().getExceptions().get(0));
    }
  }

  /**
   * Maps the crawler count names to job counters; a missing count is passed on as null.
   */
  private void setStatus(CrawlStatus s) {
    job.getJobStatus().setCounter("input", (Long) s.getCounts().get("fetchedItems"));
    job.getJobStatus().setCounter("new", (Long) s.getCounts().get("newItems"));
    job.getJobStatus().setCounter("failed", (Long) s.getCounts().get("failedItems"));
    job.getJobStatus().setCounter("output", (Long) s.getCounts().get("emittedItems"));
    job.getJobStatus().setCounter("skipped", (Long) s.getCounts().get("discardedItems"));
    job.getJobStatus().setCounter("deleted", (Long) s.getCounts().get("deletedItems"));
  }
}
