/*
 * Pairs a pipeline document with a list of attachment strings; the constructor keeps both
 * references exactly as given.
 */
package com.ixsadex.connectors.jive.wrapper;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.List;

public class JiveDocumentWrapper
{
    public PipelineDocument document;
    public List<String> attachments;

    public JiveDocumentWrapper(PipelineDocument document, List<String> attachments)
    {
        this.document = document;
        this.attachments = attachments;
    }
}
