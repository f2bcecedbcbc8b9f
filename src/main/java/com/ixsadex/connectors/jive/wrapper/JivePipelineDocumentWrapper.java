/*
 * Carries a document, its attachment documents and a Throwable, so a failure can travel with the
 * result.
 */
package com.ixsadex.connectors.jive.wrapper;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.List;

public class JivePipelineDocumentWrapper
{
    public PipelineDocument document;
    public List<PipelineDocument> attachments;
    public Throwable throwable;
}
