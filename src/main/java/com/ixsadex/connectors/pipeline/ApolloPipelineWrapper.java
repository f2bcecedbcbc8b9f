/*
 * Adapts a PipelineManager to the connector's pipeline-processor contract. Each document goes
 * either to a local pipeline resolved by id or, when the inherited isRemotePipeline flag is set,
 * to a StreamingIndexer. start resolves and starts the pipeline, or starts the indexer with the
 * pipeline and collection taken from the context. doProcess then handles one document at a time,
 * and close stops the indexer before the superclass closes. Failures are counted in the inherited
 * metrics and recorded as events through onError before being rethrown.
 */
package com.ixsadex.connectors.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.connectors.resource.StreamingIndexer;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Simple pipeline manager wrapper that wraps the apollo pipeline manager. Allows easy plug-in to the connector.
 *
 */
public class ApolloPipelineWrapper  extends AbstractPipelineProcessor {

  private static final Logger LOG = LoggerFactory.getLogger(ApolloPipelineWrapper.class);
  private final PipelineManager<PipelineDocument> pipelineManager;
  /**
   * Last pipeline resolved by checkPipeline; null until start or a local doProcess has run.
   */
  private Pipeline<PipelineDocument> pipelineUsed;
  /**
   * Created only in remote mode; every use below sits behind the same isRemotePipeline check, so
   * it is never touched when null.
   */
  private StreamingIndexer streamingIndexer;

  @Inject
  public ApolloPipelineWrapper(PipelineManager<PipelineDocument> pipelineManager,
                               ClientComponent clientComponent,
                               ConfigurationComponent configurationComponent) {
    super(new MetricRegistry(), configurationComponent); // TODO: pass in metric registry?
    LOG.info("Creating new ApolloPipelineWrapper instance");
    if(isRemotePipeline) {
      streamingIndexer = new StreamingIndexer(clientComponent, metrics);
    }
    this.pipelineManager = pipelineManager;
  }

  /**
   * Resolves the pipeline for pipelineId and reports a missing id or a null result from the
   * manager through onError before throwing, so the error counter rises even when the caller only
   * sees the exception; a failing onError is logged and does not replace the original exception.
   */
  private com.ixsadex.apollo.pipeline.Pipeline<PipelineDocument> checkPipeline(String pipelineId, PipelineDocument doc) throws Exception {
    if (pipelineId == null) {
      Exception e = new Exception("Missing pipelineId parameter");
      try {
        onError(doc, e);
      } catch (Exception ex) {
        LOG.warn("Exception from StageCallback.onError", ex);
      }
      throw e;
    }
    Pipeline<PipelineDocument> pipeline = pipelineManager.getOrCreatePipeline(pipelineId, Collections.emptyMap());
    if (pipeline == null) {
      Exception e = new Exception("pipelineId='" + pipelineId + "' not found.");
      try {
        onError(doc, e);
      } catch (Exception ex) {
        LOG.warn("Exception from StageCallback.onError", ex);
      }
      throw e;
    }
    pipelineUsed = pipeline;
    return pipeline;
  }

  protected void doProcess(PipelineDocument doc, Context ctx) throws Exception {
    LOG.debug("Processing document: [{}], ApolloPipelineWrapper: [{}]", doc.getId(), this);

    final String pipelineId = ctx.getString("pipeline");
    if (pipelineId == null) {
      throw new Exception("Missing pipelineId parameter");
    }

    // Tags every log line written while this document is processed with the pipeline id; the
    // finally block removes it so the key does not stay on this thread for later work.
    MDC.put("pipelineId", pipelineId);
    try {
      if(isRemotePipeline) {
        streamingIndexer.put(doc);
      } else {
        Pipeline<PipelineDocument> p = checkPipeline(pipelineId, doc);
        // The pipeline is started again on every document before sending, not only in start.
        p.start();
        try {
          p.send(doc, ctx);
        } catch (Exception e) {
          LOG.warn("Exception processing pipeline document in pipeline " + pipelineId, e);
          // onError is wrapped so a failure inside it cannot hide the send exception, which is
          // rethrown to the caller.
          try {
            onError(doc, e);
          } catch (Exception e2) {
            LOG.warn("Exception from StageCallback.onError", e2);
          }
          throw e;
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
      MDC.remove("pipelineId");
    }
  }

  private void onError(final PipelineDocument doc, Exception e) {
    metrics.counter("pipeline.errors").inc();
    events.add("pipeline", "error", e, "docId", doc.getId());
  }

  @Override
  public void start(Context ctx) throws Exception {
    if(isRemotePipeline) {
      streamingIndexer.start(ctx.getString("pipeline"), ctx.getString("collection"));
    } else {
      String pipelineId = ctx.getString("pipeline");
      Pipeline p = checkPipeline(pipelineId, null);
      p.start();
    }
  }

  @Override
  public void finish() {
    super.finish(); // nothing to do here
  }

  @Override
  public void finish(boolean commit, Context ctx) throws Exception {
    super.finish(commit, ctx);
  }

  @Override
  public void close() throws Exception {
    if(isRemotePipeline) {
      streamingIndexer.stop();
    }
    super.close();
  }

  public Pipeline<PipelineDocument> getPipelineUsed() {
    return pipelineUsed;
  }

}
