/*
 * Runs `context.fetchThreads` workers on the given executor. It then blocks the caller until a
 * monitor thread sees that every worker has been idle for at least `MAX_IDLE_CYCLES` and the
 * shared incomplete-task counter is zero. `startWorkers` must run before `waitUntilDone`, because
 * it fills the worker array and creates the latch. The running flag and the counter are shared
 * with the caller and the workers.
 */
package com.ixsadex.connectors.jive.consumer;

import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveConsumer {
  private final Logger logger = LoggerFactory.getLogger(JiveConsumer.class);
  private final ExecutorService executorService;
  private final JiveConsumerFactory factory;
  private final JiveContext context;
  private final JiveConsumerWorker[] workers;
  private final ScheduledExecutorService monitor;
  private final AtomicBoolean running;
  private final AtomicInteger incompleteTasksCounter;
  /**
   * Recreated on each `startWorkers` call with a count of one, so a single `countDown` releases
   * the waiting caller.
   */
  private CountDownLatch waitWorkersLatch;

  public JiveConsumer(ExecutorService executorService, JiveContext context, JiveConsumerFactory factory,
                      AtomicInteger incompleteTasksCounter, AtomicBoolean running) {
    this.executorService = executorService;
    this.context = context;
    this.factory = factory;
    this.running = running;
    this.incompleteTasksCounter = incompleteTasksCounter;

    // The array size is fixed here, and the monitor checks every slot.
    this.workers = new JiveConsumerWorker[context.fetchThreads];

    this.monitor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r);
      thread.setName("jive-consumer-workers-monitor");
      return thread;
    });
  }

  public void startWorkers() {
    waitWorkersLatch = new CountDownLatch(1);

    // Every worker gets the same shared running flag.
    IntStream.range(0, this.context.fetchThreads).forEach(index -> {
      JiveConsumerWorker consumer = factory.build(running);
      workers[index] = consumer;
      this.executorService.submit(consumer);
    });
  }

  public void waitUntilDone() {
    // This will check on the workers status and it will be considered done if the workers
    // have MAX_IDLE_CYCLES each, and the counter is 0.
    monitor.scheduleAtFixedRate(() -> {
      // Runs at once and then every `WAIT_FOR_IDLE_WORKERS` milliseconds; both conditions must
      // hold in the same check.
      boolean workersIdleStatus = Stream.of(this.workers).allMatch(w -> w.getIdleCycles() >= JiveConstants.MAX_IDLE_CYCLES);

      if (workersIdleStatus && incompleteTasksCounter.get() == 0) {
        // When done change the latch count to release the main thread
        waitWorkersLatch.countDown();
      }
    }, 0, JiveConstants.WAIT_FOR_IDLE_WORKERS, TimeUnit.MILLISECONDS);

    try {
      // When the count gets  to 0 then we are ready to signal the main thread
      // to continue and shutdown the connector
      waitWorkersLatch.await();
    } catch (InterruptedException e) {
      // An interrupt ends the wait early, and the monitor is still shut down below.
      logger.error("Error while waiting");
    } finally {
      monitor.shutdownNow();
    }
  }

  public void stop() {
    logger.info("Stopping consumer");

    if (!this.executorService.isShutdown()) {
      // `shutdown` stops new submissions but does not wait for running workers to finish.
      this.executorService.shutdown();
    }
  }
}
