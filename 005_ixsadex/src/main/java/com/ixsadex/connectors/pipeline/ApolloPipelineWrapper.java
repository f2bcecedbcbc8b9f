/*
 * Sends each PipelineDocument through an Apollo pipeline chosen by the "pipeline" value in the
 * context and fetched or created through the injected PipelineManager. checkPipeline resolves that
 * id; if the id is missing or no pipeline is found, it reports the failure to the
 * ConnectorsCallback and then throws. start resolves and starts the pipeline before processing
 * begins, and doProcess resolves and starts it again for each document. On the first document,
 * doProcess stores the ordered stage names on the callback so its statistics can be listed by
 * stage, and any failure from sending is logged, counted and rethrown.
 */
package com.ixsadex.connectors.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.RuntimeStage;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * On-line wrapper for Apollo pipeline.
 */
@AutoBindSingleton(baseClass = PipelineProcessor.class)
public class ApolloPipelineWrapper extends PipelineProcessor {
  private final static Logger LOG = LoggerFactory.getLogger(ApolloPipelineWrapper.class);

  private final PipelineManager<PipelineDocument> pipelineManager;
  private final MetricRegistry metricRegistry;

  @Inject
  public ApolloPipelineWrapper(PipelineManager<PipelineDocument> pipelineManager, MetricRegistry metricRegistry) {
    this.pipelineManager = pipelineManager;
    this.metricRegistry = metricRegistry;
  }

  /**
   * Both failure paths report through onError first; an exception raised while reporting is only
   * logged, so the caller always receives the original exception.
   */
  private Pipeline<PipelineDocument> checkPipeline(String pipelineId, PipelineDocument doc, ConnectorsCallback callback) throws Exception {
    if (pipelineId == null) {
      Exception e = new Exception("Missing pipelineId parameter");
      try {
        onError(callback, doc, e);
      } catch (Exception e1) {
        LOG.warn("Exception from StageCallback.onError", e1);
      }
      throw e;
    }
    // No extra parameters are passed when the pipeline is looked up or created.
    Pipeline<PipelineDocument> pipeline = pipelineManager.getOrCreatePipeline(pipelineId, Collections.emptyMap());
    if (pipeline == null) {
      Exception e = new Exception("pipelineId='" + pipelineId + "' not found.");
      try {
        onError(callback, doc, e);
      } catch (Exception e1) {
        LOG.warn("Exception from StageCallback.onError", e1);
      }
      throw e;
    }
    return pipeline;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doProcess(PipelineDocument doc, Context ctx) throws Exception {
    String pipelineId = ctx.getString("pipeline");
    ConnectorsCallback callback = (ConnectorsCallback)ctx.get(CALLBACK_PROPERTY);
    Pipeline<PipelineDocument> p = checkPipeline(pipelineId, doc, callback);
    // start is called on every document, not only from start(Context).
    p.start();

    // send document through the pipeline
    FieldMappingConfig fieldMappingConfig = (FieldMappingConfig) ctx.get(PipelineProcessor.INITIAL_MAPPING_STAGE);

    // Double-checked locking on the callback means the stage list is built only once; the inner
    // check stops two threads that both saw an empty list from each writing it.
    if (callback.getPipelineStages().isEmpty()) {
      synchronized (callback) {
        if (callback.getPipelineStages().isEmpty()) {
          List<String> stages = new ArrayList<>();

          if (fieldMappingConfig != null) {
            // Names have the form type::id, so a stage of type X with id s1 becomes "X::s1"; the
            // initial mapping stage, when configured, comes first.
            stages.add(fieldMappingConfig.getType() + "::" + getId(fieldMappingConfig));
          }

          for (RuntimeStage rtStage : p.getStages()) {
            stages.add(rtStage.getConfiguration().getType() + "::" + getId(rtStage.getConfiguration()));
          }
          callback.setPipelineStages(stages);
        }
      }
    }

    // The pipeline id is placed in the logging MDC only while sending, and the finally block
    // removes it even when send fails.
    MDC.put("pipelineId", pipelineId);
    try {
      // it is the responsibility of the pipeline to serve this doc
      p.send(doc, ctx);
    } catch (Exception e) {
      LOG.warn("Exception processing pipeline document in pipeline " + pipelineId, e);
      try {
        onError(callback, doc, e);
      } catch (Exception e1) {
        LOG.warn("Exception from StageCallback.onError", e1);
      }
      throw e;
    } finally {
      MDC.remove("pipelineId");
    }
  }

  /**
   * A null callback means nothing is recorded; the "pipeline.errors" counter later appears in
   * getPipelineStats under id "pipeline" with key "errors".
   */
  private void onError(ConnectorsCallback callback, PipelineDocument doc, Exception e) {
    if (callback != null) {
      callback.addEvent("pipeline", "error", e, "docId", doc.getId());
      callback.getRegistry().counter("pipeline.errors").inc();
    }
  }

  /**
   * Without a non-empty id, a name is made from the config's hash code in hex, so a hash code of
   * 255 gives "anonymous@ff".
   */
  private String getId(StageConfig stageConfig) {
    if (stageConfig.getId() != null && !stageConfig.getId().isEmpty()) {
      return stageConfig.getId();
    }
    return "anonymous@" + Integer.toHexString(stageConfig.hashCode());
  }

  @Override
  public void start(Context ctx) throws Exception {
    // The base start records the start time before the pipeline is resolved, so a failed lookup
    // still leaves started set to true.
    super.start(ctx);
    String pipelineId = ctx.getString("pipeline");
    ConnectorsCallback callback = (ConnectorsCallback)ctx.get(CALLBACK_PROPERTY);

    Pipeline p = checkPipeline(pipelineId, null, callback);
    p.start();
  }
}
