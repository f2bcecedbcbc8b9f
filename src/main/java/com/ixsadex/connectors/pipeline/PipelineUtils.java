/*
 * Builds the default context for a data source's documents. It stores the pipeline, collection,
 * batch id, the data source itself, its parser id and its initial field mapping under fixed keys
 * that processors read back.
 */
package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.connectors.models.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the pipeline context of a data source's documents.
 */
public class PipelineUtils {

  public static final String PIPELINE = "pipeline";
  public static final String COLLECTION = "collection";
  public static final String BATCH_ID = "batch_id";
  public static final String DATA_SOURCE = "datasource";
  public static final String PARSER = "parserId";

  private static final Logger LOG = LoggerFactory.getLogger(PipelineUtils.class);

  private PipelineUtils() {
  }

  /**
   * Remote pipelines get the same context as local ones.
   */
  public static Context getRemotePipelineContext(String batchId, DataSource ds) {
    return createContext(batchId, ds);
  }

  public static Context createContext(String batchId, DataSource ds) {
    Context ctx = new DefaultContext();
    ctx.set(PIPELINE, ds.getPipeline());
    ctx.set(COLLECTION, ds.getCollection());
    ctx.set(BATCH_ID, batchId);
    ctx.set(DATA_SOURCE, ds);
    ctx.set(PARSER, ds.getParserId());
    // If reading the initial mapping fails, the failure is logged and the key stays unset, so
    // documents go on without a mapping instead of the whole context failing.
    try {
      ctx.set(PipelineProcessor.INITIAL_MAPPING_STAGE, ds.getInitialFieldMapping());
    } catch (Exception e) {
      LOG.warn("Ignoring the invalid initial field mapping of data source " + ds.getId(), e);
    }
    return ctx;
  }
}
