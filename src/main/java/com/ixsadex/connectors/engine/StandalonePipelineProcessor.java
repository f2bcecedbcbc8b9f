/*
 * Hands each document from a connector job straight to a caller-supplied consumer, with no stages,
 * batching or commit step. Metrics and events are the instances passed in. A closed flag is
 * cleared by start and set by close.
 */
package com.ixsadex.connectors.engine;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.util.function.Consumer;

public class StandalonePipelineProcessor implements PipelineProcessor {
  private final ConnectorMetrics metrics;
  private final ConnectorEvents events;
  private final Consumer<PipelineDocument> pipelineDocumentConsumer;

  private boolean closed = false;

  public StandalonePipelineProcessor(
      ConnectorMetrics metrics,
      ConnectorEvents events,
      Consumer<PipelineDocument> pipelineDocumentConsumer) {
    this.metrics = metrics;
    this.events = events;
    this.pipelineDocumentConsumer = pipelineDocumentConsumer;
  }

  @Override
  public ConnectorMetrics getMetrics() {
    return metrics;
  }

  @Override
  public ConnectorEvents getEvents() {
    return events;
  }

  @Override
  public void start(Context ctx) throws Exception {
    closed = false;
  }

  @Override
  public void finish(boolean commit, Context ctx) {

  }

  @Override
  public void close() throws Exception {
    closed = true;
  }

  @Override
  public void finish() {

  }

  /**
   * Both process overloads ignore the batch id, the data source and the context and forward only
   * the document. Any exception thrown by the consumer propagates to the caller.
   */
  @Override
  public void process(PipelineDocument doc, String batchId, DataSource ds) {
    pipelineDocumentConsumer.accept(doc);
  }

  @Override
  public void process(PipelineDocument doc, Context ctx) {
    pipelineDocumentConsumer.accept(doc);
  }

  @Override
  public boolean isClosed() {
    return closed;
  }
}
