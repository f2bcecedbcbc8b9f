package stubs.pipeline;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.pipeline.index.SolrIndexPipeline;
import com.ixsadex.connectors.pipeline.PipelineUtils;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Stand-in for the index pipeline service, another program that the connectors call in remote
 * pipeline mode and for the pipeline debug of a data source sample. It answers those calls through
 * this program's local index pipelines.
 */
public class LocalIndexPipelineService implements IndexPipelineClientResource {

  private final PipelineManager<PipelineDocument> pipelines;

  @Inject
  public LocalIndexPipelineService(PipelineManager<PipelineDocument> pipelines) {
    this.pipelines = pipelines;
  }

  /**
   * Takes one document in Java serialization, as the streaming indexer sends it.
   */
  @Override
  public IndexPipelineStatResponse index(String pipelineId, String collectionId, boolean bufferDocsForSolr,
      boolean simulate, String echo, boolean commit, String commitWithin, boolean skipParse, String parserId,
      String contentType, String charset, String contentLength, String context, boolean pipelineDocument,
      boolean stream, String mediaType, String renderAs, InputStream content, String id) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(content)) {
      return indexPipelineDocument(pipelineId, collectionId, bufferDocsForSolr, simulate, echo, commit, commitWithin,
          skipParse, parserId, context, renderAs, List.of((PipelineDocument) in.readObject()), id);
    }
  }

  @Override
  public IndexPipelineStatResponse indexPipelineDocument(String pipelineId, String collectionId,
      boolean bufferDocsForSolr, boolean simulate, String echo, boolean commit, String commitWithin,
      boolean skipParse, String parserId, String context, String renderAs, List<PipelineDocument> documents,
      String id) throws Exception {
    Context ctx = context(pipelineId, collectionId, parserId);
    Pipeline<PipelineDocument> pipeline = pipeline(pipelineId);
    for (PipelineDocument doc : documents) {
      pipeline.send(doc, ctx);
    }
    if (commit) {
      pipeline.send(PipelineDocument.newCommit(), ctx);
    }
    IndexPipelineStatResponse response = new IndexPipelineStatResponse();
    response.setStats(Map.of("stages", List.of(Map.of("stage", "solr-index::" + pipelineId,
        "counters", Map.of("processed", documents.size()))), "other", Collections.emptyMap()));
    return response;
  }

  @Override
  public IndexPipelineDebugResponse debug(String pipelineId, String collectionId, Map<String, List<String>> params,
      List<PipelineDocument> documents) throws Exception {
    Context ctx = context(pipelineId, collectionId, null);
    params.forEach((name, values) -> ctx.set(name, values.size() == 1 ? values.get(0) : values));
    List<Map<String, Object>> output = new ArrayList<>();
    ctx.set(SolrIndexPipeline.SIMULATE, true);
    ctx.set(SolrIndexPipeline.OUTPUT, output);
    Pipeline<PipelineDocument> pipeline = pipeline(pipelineId);
    for (PipelineDocument doc : documents) {
      pipeline.send(doc, ctx);
    }
    IndexPipelineDebugResponse response = new IndexPipelineDebugResponse();
    response.setOutput(output);
    return response;
  }

  private Pipeline<PipelineDocument> pipeline(String pipelineId) throws Exception {
    Pipeline<PipelineDocument> pipeline = pipelines.getOrCreatePipeline(pipelineId, Collections.emptyMap());
    if (pipeline == null) {
      throw new Exception("pipelineId='" + pipelineId + "' not found.");
    }
    pipeline.start();
    return pipeline;
  }

  private static Context context(String pipelineId, String collectionId, String parserId) {
    Context ctx = new DefaultContext();
    ctx.set(PipelineUtils.PIPELINE, pipelineId);
    ctx.set(PipelineUtils.COLLECTION, collectionId);
    ctx.set(PipelineUtils.PARSER, parserId);
    return ctx;
  }
}
