/*
 * Buffers pipeline documents in two bounded blocking queues and sends them to a remote index
 * pipeline from a fixed thread pool. put routes each document either to a stream queue, whose
 * entries are serialized and sent one per call, or to a batch queue that is drained up to
 * BATCH_SIZE documents per call. start must run first, because put drops documents while the
 * indexer is not running. start launches batch workers and twice as many stream workers, each
 * looping in processQueue until the indexer stops and its queue is empty; stop shuts the pool,
 * waits for both queues to empty, then forces termination.
 */
package com.ixsadex.connectors.resource;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Queues;
import com.jayway.awaitility.Awaitility;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.pipeline.RemotePipelineStatsHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingIndexer {
  private static final Logger LOG = LoggerFactory.getLogger(StreamingIndexer.class);

  /**
   * With the defaults of 4 consumer threads and a batch size of 100, each queue holds at most 4 *
   * 100 = 400 entries before put blocks.
   */
  private static final int NUM_CONSUMER_THREADS = Integer.parseInt(System.getProperty("connectors.streamingIndexer.NumThreads", "4"));
  /**
   * Milliseconds each drain waits for a batch to fill; this also limits how long an idle worker
   * goes before checking isRunning again.
   */
  private static final int BATCH_DRAIN_TIMEOUT = 100;
  /**
   * stop waits up to this value minus one minute for the queues to empty (4 minutes by default),
   * then up to one more minute for the threads.
   */
  private static final Integer MAX_WAIT_IN_MINUTES = Integer.parseInt(System.getProperty("connectors.streamingIndexer.maxWaitTimeMin", "5"));
  private static final int BATCH_SIZE = Integer.parseInt(System.getProperty("connectors.streamingIndexer.BatchSize", "100"));
  private static final int STREAMING_QUEUE_CAPACITY = NUM_CONSUMER_THREADS * BATCH_SIZE;

  private ExecutorService executorService;
  private AtomicBoolean running;

  private final ClientComponent clientComponent;
  private final BlockingQueue<PipelineDocument> docQueue;
  private final BlockingQueue<ParserlessDoc> parserlessDocQueue;
  private RemotePipelineStatsHelper statsHelper;
  private List<Future> workers = new ArrayList<>();
  private boolean enableRetries;
  private RetryPolicy retryPolicy;

  public StreamingIndexer(ClientComponent clientComponent, ConnectorMetrics metrics) {
    this(clientComponent, metrics, new LinkedBlockingQueue<>(StreamingIndexer.STREAMING_QUEUE_CAPACITY), new LinkedBlockingQueue<>(StreamingIndexer.STREAMING_QUEUE_CAPACITY));
  }

  public StreamingIndexer(ClientComponent clientComponent, ConnectorMetrics metrics, BlockingQueue<PipelineDocument> docQueue, BlockingQueue<ParserlessDoc> parserlessDocQueue) {
    this.clientComponent = clientComponent;
    this.docQueue = docQueue;
    this.parserlessDocQueue = parserlessDocQueue;
    running = new AtomicBoolean(false);
    statsHelper = new RemotePipelineStatsHelper(metrics);

    // Read once per instance from a system property named after this class plus ".retries".
    enableRetries = Boolean.parseBoolean(System.getProperty(StreamingIndexer.class.getName() + ".retries", "false"));
    // At most one retry, and only when retries are enabled through the system property.
    retryPolicy = new RetryPolicy()
        .retryOn(RuntimeException.class)
        .withDelay(5, TimeUnit.SECONDS)
        .withMaxRetries(enableRetries ? 1 : 0);
  }

  /**
   * Null documents are ignored without logging.
   */
  public void put(PipelineDocument document) {
    if (document == null) {
      return;
    }

    List<Command> commands = document.getCommands();
    if (LOG.isDebugEnabled()) {
      StringBuilder builder = new StringBuilder();
      builder.append("Id: ").append(document.getId());
      if (commands != null) {
        builder.append(" Commands: ").append(commands);
      } else {
        builder.append(" No commands");
      }
      LOG.debug("Streaming indexer put {}", builder.toString());
    }
    try {
      // Before start or after stop, the document is only logged with a warning and is not queued.
      if (running.get()) {
        // Documents with no commands or an add command, and no parser content type set yet, go to
        // the stream queue to be sent one by one as a serialized stream; everything else,
        // including deletes, goes to the batch queue. A null command list counts as no commands.
        boolean emitStream = (commands == null || commands.isEmpty() || commands.contains(Command.COMMAND_ADD)) && document.getFirstFieldValue("_lw_parser_content_type_s") == null;
        if (emitStream) {
          putIntoQueue(new ParserlessDoc(document.getId(), PipelineDocumentUtils.objectToInputStream(document)), parserlessDocQueue);
        } else {
          // The put blocks while the target queue is full, so callers are held back until workers
          // drain it; if interrupted, the document is logged as an error and not queued.
          putIntoQueue(document, docQueue);
        }
      } else {
        LOG.warn("This document will not be sent: [{}]", (document.getId() == null ? document : document.getId()));
      }
    } catch (InterruptedException e) {
      LOG.error("Interrupted when trying to put pipeline document on queue", e);
    }
  }

  public void start(String pipelineId, String collectionId) {
    // compareAndSet lets only the first call start the pool; a call while already running does
    // nothing, so the pipeline and collection ids stay fixed until stop.
    if (running.compareAndSet(false, true)) {

      IndexPipelineClientResource resource =
          clientComponent
              .getResourceClient(IndexPipelineClientResource.class)
              .get();

      // Sized for exactly one thread per worker: with 4 consumer threads, 4 batch workers plus 8
      // stream workers fill all 12 threads.
      executorService = Executors.newFixedThreadPool(NUM_CONSUMER_THREADS * 3);

      IntStream.range(0, NUM_CONSUMER_THREADS)
          .forEach(i ->
              workers.add(executorService.submit(
                  createIndexTask(resource, pipelineId, collectionId))
              )
          );

      IntStream.range(0, NUM_CONSUMER_THREADS * 2)
          .forEach(i ->
              workers.add(executorService.submit(
                  createIndexStreamTask(resource, pipelineId, collectionId))
              )
          );

      LOG.info("Streaming indexer started");
    }
  }

  public void stop() {
    // Flipping running first makes put reject new documents and lets each worker exit once its
    // queue is empty; shutdown lets the running workers finish.
    if (running.compareAndSet(true, false)) {
      executorService.shutdown();

      LOG.info("Streaming indexer stopping");

      LOG.info("Remaining documents in the docQueue: [{}]", docQueue.size());
      LOG.info("Remaining documents in the parserlessDocQueue: [{}]", parserlessDocQueue.size());

      Awaitility.await().atMost(MAX_WAIT_IN_MINUTES - 1, TimeUnit.MINUTES).until(() -> docQueue.isEmpty() && parserlessDocQueue.isEmpty());

      try {
        executorService.awaitTermination(1, TimeUnit.MINUTES);
        LOG.info("All indexer threads are finished");
      } catch (InterruptedException e) {
        LOG.error("Streaming indexer Waited too long for to stop.", e);
      }

      // Interrupts any worker still running after both waits.
      executorService.shutdownNow();

      LOG.info("Streaming indexer stopped");
    }
  }

  public boolean isRunning() {
    return running.get();
  }

  /**
   * Keeps looping after stop until the queue is empty, so documents already queued are still sent.
   * Each pass drains up to batchSize entries, for example 100 from the batch queue, and skips the
   * remote call when nothing arrived within the drain timeout. Any error is logged and the loop
   * continues; the finally block clears the reused list, so a batch that failed is not sent again.
   */
  private <T> void processQueue(BlockingQueue<T> queue, int batchSize, Function<List<T>, IndexPipelineStatResponse> method) {
    List<T> batch = new ArrayList<>();
    while (isRunning() || !queue.isEmpty()) {
      try {
        IndexPipelineStatResponse remoteResponse;
        drainNextBatchFromQueue(batch, queue, batchSize);
        if (!batch.isEmpty()) {
          LOG.debug("Streaming indexer sending " + batch.size() + " documents to the buffered pipeline");
          remoteResponse =
            Failsafe.with(retryPolicy).get(() -> method.apply(batch));
          // The counters returned by the remote pipeline are passed to the stats helper for
          // connector metrics.
          statsHelper.processCounters(remoteResponse.getStats());
        }
      } catch (Throwable t) {
        LOG.error("Error when processing queue", t);
      } finally {
        batch.clear();
      }
    }
  }

  /**
   * Uses a batch size of 1, so the list handed to the lambda always holds exactly one document.
   */
  private Runnable createIndexStreamTask(IndexPipelineClientResource resource, String pipelineId, String collectionId) {
    return () -> {
      processQueue(
          parserlessDocQueue,
          1,
          list -> {
            ParserlessDoc parserlessDoc = list.get(0);
            try {
              // Sends the serialized stream with its content type and the document id as separate
              // arguments.
              return resource
                  .index(
                      pipelineId, collectionId,
                      false, false, null, true,
                      null, false, null, null,
                      null, null, null, true,
                      true, "application/vnd.ixsadex-document", null,
                      parserlessDoc.inputStream, parserlessDoc.id
                  );
            } catch (Throwable t) {
              throw new RuntimeException(t);
            }
          }
      );
    };
  }

  /**
   * Sends the whole drained list, up to BATCH_SIZE documents, in one remote call.
   */
  private Runnable createIndexTask(IndexPipelineClientResource resource, String pipelineId, String collectionId) {
    return () -> {
      processQueue(
          docQueue,
          BATCH_SIZE,
          list -> {
            try {
              return resource
                  .indexPipelineDocument(
                      pipelineId, collectionId,
                      false, false, null, true,
                      null, false, null, null,
                      null, list, null
                  );
            } catch (Throwable t) {
              throw new RuntimeException(t);
            }
          }
      );
    };
  }

  @VisibleForTesting
  protected BlockingQueue<PipelineDocument> getDocQueue() {
    return docQueue;
  }
  @VisibleForTesting
  protected BlockingQueue<ParserlessDoc> getParserlessDocQueue() {
    return parserlessDocQueue;
  }
  @VisibleForTesting
  protected List<Future> getWorkers() {
    return workers;
  }

  @VisibleForTesting
  <T> void putIntoQueue(T input, BlockingQueue<T> queue ) throws InterruptedException {
    queue.put(input);
  }

  @VisibleForTesting
  <T> void drainNextBatchFromQueue( List<T> batch, BlockingQueue<T> queue, int batchSize) {
    Queues.drainUninterruptibly(queue, batch, batchSize, BATCH_DRAIN_TIMEOUT, TimeUnit.MILLISECONDS);
  }

  /**
   * Pairs a document id with its serialized form, so stream workers can pass the id alongside the
   * stream without deserializing it.
   */
  class ParserlessDoc {
    public ParserlessDoc(String id, InputStream inputStream) {
      this.id = id;
      this.inputStream = inputStream;
    }
    public String id;
    public InputStream inputStream;
  }

}
