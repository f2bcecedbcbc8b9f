/*
 * Receives Solr update commands from the embedded push endpoint and hands them to the connector
 * job, instead of letting Solr index them. Each add becomes a PipelineDocument with a fetch time.
 * Deletes become delete or delete-by-query documents, and commits become a commit document. Job
 * status counters track each input, new or updated document, output and deletion. Merge, rollback
 * and finish do nothing.
 */
package com.ixsadex.connectors.push;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.utils.RandomId;

import java.io.IOException;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.CommitUpdateCommand;
import org.apache.solr.update.DeleteUpdateCommand;
import org.apache.solr.update.MergeIndexesCommand;
import org.apache.solr.update.RollbackUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushUpdateRequestProcessor extends UpdateRequestProcessor {

  private static final Logger LOG = LoggerFactory.getLogger(PushUpdateRequestProcessor.class);

  SolrQueryRequest req;
  SolrQueryResponse rsp;
  ConnectorJob job;

  public PushUpdateRequestProcessor(SolrQueryRequest req, SolrQueryResponse rsp, ConnectorJob job) {
    // There is no next processor, and no override calls the superclass, so every command ends
    // here.
    super(null);
    this.req = req;
    this.rsp = rsp;
    this.job = job;
  }

  /**
   * The "id" field's first value becomes the document id; every other field is copied with all its
   * values. For id=["a"] and title=["x","y"], the result has id "a" and two title values. A
   * document without "id" gets a random id.
   */
  private PipelineDocument toPipelineDocument(SolrInputDocument doc) {
    PipelineDocument d = new PipelineDocument();
    boolean idSet = false;
    for (String name : doc.getFieldNames()) {
      SolrInputField f = doc.get(name);
      if (name.equals("id")) {
        d.setId(String.valueOf(f.getFirstValue()));
        idSet = true;
        continue;
      }
      for (Object o : f.getValues()) {
        d.addField(name, o);
      }
    }
    if (!idSet) {
      d.setId(RandomId.create());
    }
    return d;
  }

  @Override
  public void processAdd(AddUpdateCommand cmd) throws IOException {
    // The measured time covers only the conversion, and it is recorded on the document as its
    // fetch time.
    long startTime = System.nanoTime();
    PipelineDocument doc = toPipelineDocument(cmd.solrDoc);
    long endTime = System.nanoTime();
    Fetcher.addFetchTimeField(doc, endTime - startTime);
    // "input" is counted before processing, so a document that fails raises input but not output.
    job.getJobStatus().incrementCounter("input");
    try {
      job.process(doc);
      // A non-null updateTerm counts the document as updated; otherwise it counts as new.
      if (cmd.updateTerm != null) {
        job.getJobStatus().incrementCounter("updated");
      } else {
        job.getJobStatus().incrementCounter("new");
      }
      job.getJobStatus().incrementCounter("output");
      LOG.info("-add " + doc);
    } catch (Throwable t) {
      // Any failure is wrapped in IOException, so Solr reports it back to the sender of the
      // request.
      throw new IOException(t);
    }
  }

  @Override
  public void processDelete(DeleteUpdateCommand cmd) throws IOException {
    job.getJobStatus().incrementCounter("input");
    try {
      // Deletes by id and deletes by query are both forwarded, and each successful one adds one to
      // "deleted".
      if (cmd.isDeleteById()) {
        job.process(PipelineDocument.newDelete(cmd.getId(), false));
      } else {
        job.process(PipelineDocument.newDeleteByQuery(cmd.getQuery(), false));
      }
      job.getJobStatus().incrementCounter("deleted");
    } catch (Throwable t) {
      throw new IOException(t);
    }
  }

  @Override
  public void processMergeIndexes(MergeIndexesCommand cmd) throws IOException {
    // Merging indexes is ignored.
  }

  @Override
  public void processCommit(CommitUpdateCommand cmd) throws IOException {
    try {
      // Each Solr commit is passed on to the job as a commit document.
      job.process(PipelineDocument.newCommit());
    } catch (Throwable t) {
      throw new IOException(t);
    }
  }

  @Override
  public void processRollback(RollbackUpdateCommand cmd) throws IOException {
    // Rollback is ignored.
  }

  @Override
  public void finish() throws IOException {
  }
}
