package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.pipeline.PipelineUtils;
import com.ixsadex.connectors.utils.RandomId;

import java.io.IOException;
import java.util.stream.Stream;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.DeleteUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

/**
 * The update chain of a data source's embedded Solr: it hands the documents and deletes of an import
 * to the job of the request's batch id, and drops them when no job runs the batch (as for the
 * import test of a validation).
 */
public class DIHUpdateRequestProcessorFactory extends UpdateRequestProcessorFactory {

  /**
   * The fields that give a document its id when the data source names no primary key; mail
   * messages carry theirs in messageId.
   */
  private static final String[] ID_FIELDS = {"id", "messageId"};

  @Override
  public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next) {
    // The lookup runs once per request. With no registered job, the adds and deletes below are
    // dropped.
    ConnectorJob job = DIHImporter.JOBS.get(req.getParams().get(PipelineUtils.BATCH_ID, ""));
    // A null next makes this processor the end of the chain, so nothing reaches the embedded
    // index.
    return new UpdateRequestProcessor(null) {
      @Override
      public void processAdd(AddUpdateCommand cmd) throws IOException {
        if (job != null) {
          // "input" is counted before the send and "output" after it, so a failed send leaves
          // "input" one higher.
          job.getJobStatus().incrementCounter("input");
          send(job, toPipelineDocument(cmd.getSolrInputDocument(), job.getDataSource().getString(JdbcConfig.PRIMARY_KEY, null)));
          job.getJobStatus().incrementCounter("output");
        }
      }

      /**
       * A delete by query (such as that of a full import's clean) deletes only the data source's
       * documents.
       */
      @Override
      public void processDelete(DeleteUpdateCommand cmd) throws IOException {
        if (job != null) {
          String field = Defaults.INSTANCE.getString(Defaults.Group.connectors, Defaults.DATA_SOURCE_ID_FIELD_KEY);
          send(job, cmd.isDeleteById() ? PipelineDocument.newDelete(cmd.getId(), false)
              : PipelineDocument.newDeleteByQuery("+" + field + ":\"" + job.getDataSource().getId() + "\" +("
                  + cmd.getQuery() + ")", false));
          job.getJobStatus().incrementCounter("deleted");
        }
      }
    };
  }

  private static void send(ConnectorJob job, PipelineDocument doc) throws IOException {
    try {
      job.process(doc);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * The document's id is the value of the primary key column, else of the first of
   * {@link #ID_FIELDS} that it has, else a random one.
   */
  static PipelineDocument toPipelineDocument(SolrInputDocument in, String primaryKey) {
    PipelineDocument doc = new PipelineDocument();
    for (SolrInputField field : in) {
      // An "id" field in any case is not copied, because the id is set below. Primary key and
      // messageId fields are copied.
      if (!field.getName().equalsIgnoreCase(ID_FIELDS[0])) {
        field.getValues().forEach(value -> doc.addField(field.getName(), value));
      }
    }
    String idField = Stream.of(primaryKey == null ? ID_FIELDS : new String[] {primaryKey})
        .flatMap(name -> in.getFieldNames().stream().filter(name::equalsIgnoreCase)).findFirst().orElse(null);
    doc.setId(idField == null ? RandomId.create() : String.valueOf(in.getFieldValue(idField)));
    return doc;
  }
}
