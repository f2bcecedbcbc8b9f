/*
 * Declares what a job's document sink offers: a lifecycle of start, process calls, finish and
 * close; the context keys it reads; and the metrics and events it collects.
 */
package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.models.DataSource;

/**
 * Where a job sends its documents.
 */
public interface PipelineProcessor {

  /**
   * Context key whose boolean switches the copying of context fields onto documents on or off.
   */
  String APPLY_CONTEXT_PROPERTY = "apply_context_property";
  String CALLBACK_PROPERTY = "_callback_";
  /**
   * Context key under which the data source's initial field mapping is stored.
   */
  String INITIAL_MAPPING_STAGE = "_initial_mapping_stage_";

  ConnectorMetrics getMetrics();

  ConnectorEvents getEvents();

  void start(Context ctx) throws Exception;

  void finish(boolean commit, Context ctx) throws Exception;

  void finish();

  void close() throws Exception;

  void process(PipelineDocument doc, String batchId, DataSource ds) throws Exception;

  void process(PipelineDocument doc, Context ctx) throws Exception;

  boolean isClosed();
}
