/*
 * Declares how callers reach the remote index pipeline service. The two index methods send either
 * raw content or documents already built for a pipeline and collection and get indexing statistics
 * back. debug sends built documents and returns what the pipeline made of them instead.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Client of the remote index pipeline service, which the connectors use in remote pipeline mode.
 */
public interface IndexPipelineClientResource {

  /**
   * What the pipeline made of the documents it was given, without indexing them.
   */
  class IndexPipelineDebugResponse {

    /**
     * Null until setOutput is called, so a reader must check before iterating; each map holds one
     * output entry's fields by name.
     */
    private List<Map<String, Object>> output;

    public List<Map<String, Object>> getOutput() {
      return output;
    }

    public void setOutput(List<Map<String, Object>> output) {
      this.output = output;
    }
  }

  /**
   * Each option of the request is its own parameter; several that hold numbers, such as
   * commitWithin and contentLength, are typed as String and passed on as text.
   */
  IndexPipelineStatResponse index(String pipelineId, String collectionId, boolean bufferDocsForSolr, boolean simulate,
      String echo, boolean commit, String commitWithin, boolean skipParse, String parserId, String contentType,
      String charset, String contentLength, String context, boolean pipelineDocument, boolean stream,
      String mediaType, String renderAs, InputStream content, String id) throws Exception;

  /**
   * Like index, but the documents are already built, so there are no content type, charset, length
   * or stream arguments.
   */
  IndexPipelineStatResponse indexPipelineDocument(String pipelineId, String collectionId, boolean bufferDocsForSolr,
      boolean simulate, String echo, boolean commit, String commitWithin, boolean skipParse, String parserId,
      String context, String renderAs, List<PipelineDocument> documents, String id) throws Exception;

  /**
   * params maps each parameter name to its list of values, as in a query string where a name may
   * repeat.
   */
  IndexPipelineDebugResponse debug(String pipelineId, String collectionId, Map<String, List<String>> params,
      List<PipelineDocument> documents) throws Exception;
}
