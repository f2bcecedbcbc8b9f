/*
 * Abstract base that prepares each document before a subclass's doProcess handles it. process
 * gives each call its own child context and applies an optional initial field mapping found in
 * that context. Unless the context disables it, it then applies context values through
 * DataSourceUtils before calling doProcess. start and close maintain simple lifecycle flags and
 * times, and finish(true, ctx) sends a commit document along the same path.
 */
package com.ixsadex.connectors.pipeline;

import com.codahale.metrics.Timer;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.stages.transform.FieldMappingStage;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.utils.RandomId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic wrapper for applying pipelines to PipelineDocuments.
 */
public abstract class PipelineProcessor {
  private final static Logger LOG = LoggerFactory.getLogger(PipelineProcessor.class);

  /**
   * Context key read as a boolean; when it is absent, context values are applied to the document.
   */
  public static final String APPLY_CONTEXT_PROPERTY = "apply_context_property";
  /**
   * Context key under which the ConnectorsCallback is stored.
   */
  public static final String CALLBACK_PROPERTY = "_callback_";
  /**
   * Context key holding an optional FieldMappingConfig that is applied before doProcess.
   */
  public static final String INITIAL_MAPPING_STAGE = "_initial_mapping_stage_";

  protected boolean started = false;
  protected long startTime = -1;
  protected long finishTime = -1;
  protected boolean closed = false;
  // Object identifier
  private String oid = RandomId.create();
  
  public PipelineProcessor() {

  }

  public String getId() {
    // The id comes from toString, not from the random oid.
    return toString();
  }

  public void process(PipelineDocument doc, Context ctx) throws Exception {
    // Every later lookup and doProcess use this child context and not the one passed in.
    ctx = ctx.newChildContext(); //create a new context for this pipeline
    //first, check to see if the fetch stage has an initial mapping configurations to process.  If so, process it here, first
    FieldMappingConfig fieldMappingConfig = (FieldMappingConfig) ctx.get(PipelineProcessor.INITIAL_MAPPING_STAGE);
    if (fieldMappingConfig != null){
      //from the callback, pull out the metric registry
      ConnectorsCallback callback = (ConnectorsCallback) ctx.get(PipelineProcessor.CALLBACK_PROPERTY);
      // When a mapping config is set, a callback must also be in the context, since its metric
      // registry is read without a null check.
      FieldMappingStage fieldMappingStage = new FieldMappingStage(new StageAssistFactoryParams(
          "id", DefaultContext.DEFAULT_CONTEXT_FACTORY, callback.getMetricRegistry(), fieldMappingConfig));
      Timer.Context timer = callback.getMetricRegistry().timer("process").time();
      Throwable processThrowable = null;
      try {
        doc = fieldMappingStage.process(doc, ctx);
      } catch (Throwable t){
        processThrowable = t;
      } finally {
        timer.stop();
      }
      if (processThrowable != null){
        callback.getMetricRegistry().meter("error").mark();
        callback.onStageError(doc, ctx, fieldMappingStage.getId(), fieldMappingConfig, processThrowable);
      }
    }

    // Defaults to true, so context values are applied unless the key is explicitly false.
    if (ctx.getBoolean(PipelineProcessor.APPLY_CONTEXT_PROPERTY, true)) {
      DataSourceUtils.applyContext(doc, ctx);
    }

    doProcess(doc, ctx);
  }

  protected abstract void doProcess(PipelineDocument doc, Context ctx) throws Exception;

  public void start(Context ctx) throws Exception {
    started = true;
    startTime = System.currentTimeMillis();
    finishTime = -1;
  }

  public void finish() {
  }

  /**
   * Finish the processing
   * @param commit if true, send a commit document through the pipeline
   * @throws Exception
   */
  public void finish(boolean commit, Context ctx) throws Exception {
    // The commit document takes the full process path, including mapping and doProcess, before the
    // finish hook runs.
    if (commit) {
      PipelineDocument c = PipelineDocument.newCommit();
      process(c, ctx);
    }
    finish();
  }

  public void close() throws Exception {
    // Repeated calls do nothing after the first.
    if (closed) return;
    closed = true;
  }

  public boolean isStarted() {
    return started;
  }

  public boolean isClosed() {
    return closed;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getFinishTime() {
    return finishTime;
  }
}
