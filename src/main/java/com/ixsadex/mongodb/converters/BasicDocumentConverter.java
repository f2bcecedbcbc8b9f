package com.ixsadex.mongodb.converters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.mongodb.DBObject;

/**
 * Interface for converting MongoDB DBObjects into Apollo {@link PipelineDocument}s.
 */
public interface BasicDocumentConverter {
	/**
	 * Implementations turn one MongoDB document into exactly one PipelineDocument.
	 */
	public PipelineDocument convert(DBObject mongoDocument);
}
