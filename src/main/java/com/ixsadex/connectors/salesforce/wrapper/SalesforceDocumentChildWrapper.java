/*
 * Pairs the document built from one record with that record's child relationship records.
 */
package com.ixsadex.connectors.salesforce.wrapper;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.List;
import java.util.Map;

public class SalesforceDocumentChildWrapper {
  public PipelineDocument document;
  public List<Map<String, Object>> childRecordsData;
}
