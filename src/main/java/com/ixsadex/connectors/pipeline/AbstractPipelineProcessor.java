/*
 * Gives pipeline processors one shared path for documents. process(doc, batchId, ds) builds a
 * context from the data source and passes it on. process(doc, ctx) then works in a child of that
 * context: it applies the initial field mapping stored under INITIAL_MAPPING_STAGE to documents
 * without commands, copies context fields onto the document unless APPLY_CONTEXT_PROPERTY is
 * false, and calls the subclass's doProcess. Mapping outcomes are counted in the metrics, and
 * mapping failures are added to the events. finish(true, ctx) sends a commit document down the
 * same path before the no-argument finish, and start and close only set the closed flag.
 */
package com.ixsadex.connectors.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.models.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the data source's initial field mapping and context fields to each document, then hands
 * it to the subclass.
 */
public abstract class AbstractPipelineProcessor implements PipelineProcessor {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractPipelineProcessor.class);

  protected final ConnectorMetrics metrics;
  protected final ConnectorEvents events = new ConnectorEvents();
  protected final boolean isRemotePipeline;
  /**
   * Set by close and cleared by start, so a closed processor can be started again.
   */
  protected boolean closed = false;

  protected AbstractPipelineProcessor() {
    // Metrics go to a fresh registry of their own, and no configuration means not remote.
    this(new MetricRegistry(), null);
  }

  protected AbstractPipelineProcessor(MetricRegistry registry, ConfigurationComponent configuration) {
    this.metrics = new ConnectorMetrics(registry);
    this.isRemotePipeline = configuration != null && configuration.isRemotePipeline();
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
  public void process(PipelineDocument doc, String batchId, DataSource ds) throws Exception {
    process(doc, PipelineUtils.createContext(batchId, ds));
  }

  /**
   * A mapping failure is counted and recorded, and the document goes on unmapped.
   */
  @Override
  public void process(PipelineDocument doc, Context ctx) throws Exception {
    // Everything below reads from, and passes on, a child of the caller's context rather than the
    // caller's own context.
    ctx = ctx.newChildContext();
    FieldMappingConfig mapping = (FieldMappingConfig) ctx.get(INITIAL_MAPPING_STAGE);
    // Only documents without commands are mapped. A null mapping, either never set or left unset
    // by createContext after a failed read, skips this step.
    if (mapping != null && doc.getCommands().isEmpty()) {
      // The counter prefix names the mapping type and id, and falls back to the stage key when
      // there is no id: type "field-mapping" with no id gives
      // "stage.field-mapping::_initial_mapping_stage_".
      String stage = "stage." + mapping.getType() + "::" + (mapping.getId() != null ? mapping.getId() : INITIAL_MAPPING_STAGE);
      try {
        mapping.apply(doc);
        metrics.counter(stage + ".status.processed").inc();
      } catch (RuntimeException e) {
        LOG.warn("Error in the initial field mapping, docId=" + doc.getId(), e);
        metrics.counter(stage + ".status.errors").inc();
        events.add(mapping.getType(), "error", e, "docId", doc.getId());
      }
    }
    // Context fields are applied by default; a context holding false under APPLY_CONTEXT_PROPERTY
    // turns this off.
    if (ctx.getBoolean(APPLY_CONTEXT_PROPERTY, true)) {
      DataSourceUtils.applyContext(doc, ctx);
    }
    doProcess(doc, ctx);
  }

  /**
   * Subclass hook that receives every document, command documents included, after the mapping and
   * context steps.
   */
  protected abstract void doProcess(PipelineDocument doc, Context ctx) throws Exception;

  @Override
  public void start(Context ctx) throws Exception {
    closed = false;
  }

  @Override
  public void finish() {
  }

  @Override
  public void finish(boolean commit, Context ctx) throws Exception {
    if (commit) {
      // The commit goes through process, so it passes the context step and doProcess like any
      // other document.
      process(PipelineDocument.newCommit(), ctx);
    }
    // Runs whether or not a commit was sent.
    finish();
  }

  @Override
  public void close() throws Exception {
    closed = true;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }
}
