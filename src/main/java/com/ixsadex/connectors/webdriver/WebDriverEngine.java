/*
 * Runs page requests on a fixed pool of web driver workers that share one bounded queue. The queue
 * is handed to the workers through the config. A caller builds a WebDriverFuture, puts it on the
 * queue, and blocks on it with a timeout. The caller's wait ends only when the future is completed
 * or the time runs out. The pool is created lazily on the first request. quit stops the workers,
 * shuts the pool down and kills any leftover processes tagged with this datasource's id.
 */
package com.ixsadex.connectors.webdriver;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDriverEngine {

  private static final Logger LOG = LoggerFactory.getLogger(WebDriverEngine.class);
  /**
   * Sets the queue capacity, which defaults to 10000; put blocks while the queue is full.
   */
  private static final int WEB_DRIVER_ENGINE_BLOCKING_QUEUE_CAP = Integer.parseInt(System.getProperty("connectors.web.webDriverEngineBlockingQueueCapacity", "10000"));
  private static final int THREAD_WORKER_TIMEOUT_MULTIPLE = Integer.parseInt(System.getProperty("connectors.web.threadWorkerTimeoutMultiple", "4"));
  /**
   * Sets how long authenticate waits, in milliseconds, which defaults to 500000.
   */
  private static final long AUTH_PROCESS_TIMEOUT = Long.parseLong(System.getProperty("connectors.web.authProcessTimeoutMs", "500000"));

  private final BlockingQueue<WebDriverFuture> queue = new ArrayBlockingQueue<>(WEB_DRIVER_ENGINE_BLOCKING_QUEUE_CAP);
  private ExecutorService threadPool = null;
  private List<WebDriverWorker> workers = Lists.newArrayList();
  private WebDriverWorkerConfig config;

  public WebDriverEngine(WebDriverWorkerConfig config) {
    // Stores the queue in the config before any worker is built from that config in
    // initThreadPoolIfNeeded.
    config.setQueue(queue);
    this.config = config;
  }

  /**
   * Synchronized, so concurrent first callers create only one pool. One worker is built and
   * executed per thread, so each worker holds one pool thread for its whole run.
   */
  public synchronized void initThreadPoolIfNeeded() {
    if (threadPool == null) {
      LOG.info("Initializing WebDriver thread pool with numThreads={}", config.getNumThreads());
      threadPool = Executors.newFixedThreadPool(config.getNumThreads());
      for (int i = 0; i < config.getNumThreads(); i++) {
        WebDriverWorker worker = WebDriverWorkerBuilder.build(config);
        threadPool.execute(worker);
        workers.add(worker);
      }
    }
  }

  /**
   * Returns null when the wait is interrupted, the request fails, or it times out.
   */
  public WebDriverResult getEvaluatedJS(String url) {
    initThreadPoolIfNeeded();
    WebDriverFuture webDriverFuture = new WebDriverFuture(url);
    try {
      // Time spent blocked here on a full queue is not counted against the timeout below.
      queue.put(webDriverFuture);
      return webDriverFuture.get(getMaxThreadTimeToWaitMs(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag, then falls through so the method returns null.
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      LOG.error("Execution failed while evaluating js for page url={}, id={}", url, webDriverFuture.getRequestId(), e);
    } catch (TimeoutException e) {
      LOG.error("Unexpected issue seems to have caused a web driver worker to freeze while evaluating js for page url={}, id={} - Check the logs above for error messages.", url, webDriverFuture.getRequestId(), e);
    }
    return null;
  }

  private long getMaxThreadTimeToWaitMs() {
    // Adds the three waits, all in milliseconds, then multiplies; e.g. (30000 + 20000 + 2000) * 4 =
    // 208000 ms.
    return (config.getPageLoadTimeoutMs() + config.getRequestCounterMaxWaitMs() + config.getExtraPageLoadTimeMs()) * THREAD_WORKER_TIMEOUT_MULTIPLE;
  }

  /**
   * Each worker is told to stop before shutdown, with up to two minutes allowed for it to finish.
   * Orphan cleanup runs even if the pool was never started.
   */
  public void quit() {
    if (threadPool != null) {
      workers.forEach(WebDriverWorker::stop);
      LOG.info("Stop sent to each web driver worker. Awaiting shutdown");
      threadPool.shutdown();
      try {
        if (!threadPool.awaitTermination(2, TimeUnit.MINUTES)) {
          LOG.info("Web drivers timed out while stopping. Giving up.");
          threadPool.shutdownNow();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    cleanUpOrphanedWebDrivers();
  }

  public void cleanUpOrphanedWebDrivers() {
    // Matches processes by the tag "dsID_" plus the datasource id; a null result is treated as no
    // matches.
    Set<Integer> processIdsThatMatch = OSUtils.getProcessIds("dsID_" + config.getDsId());
    if (processIdsThatMatch != null) {
      processIdsThatMatch.forEach(OSUtils::killPid);
      if (!processIdsThatMatch.isEmpty()) {
        LOG.info("Cleaned up {} browser and driver processes from a previous run of this datasource.", processIdsThatMatch.size());
      }
    }
  }

  /**
   * Queues a request with no URL. Unlike getEvaluatedJS, a failure or a timeout here is rethrown
   * as a RuntimeException. An interrupt returns quietly with the flag set.
   */
  public void authenticate() {
    initThreadPoolIfNeeded();
    WebDriverFuture webDriverFuture = new WebDriverFuture();
    try {
      queue.put(webDriverFuture);
      webDriverFuture.get(AUTH_PROCESS_TIMEOUT, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      throw new RuntimeException("Couldn't do SmartFormLogin for request id=" + webDriverFuture.getRequestId(), e);
    } catch (TimeoutException e) {
      throw new RuntimeException("Timed out doing SmartFormLogin for request id=" + webDriverFuture.getRequestId(), e);
    }
  }

}
