/*
 * Turns the data source's properties into ConnectorProperties in init, then builds the
 * MongodbConnector from them. It wires the connector's output to the job: every document or delete
 * goes through process, which passes it to job.process and counts it. A status listener marks the
 * job failed on any exception. init must come before start, stop or abort, because it creates the
 * connector they use. start blocks in connector.run and then maps the connector's final state onto
 * the job status.
 */
package com.ixsadex.connectors.mongodb;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.mongodb.CheckpointTimestampStore;
import com.ixsadex.mongodb.ConnectorProperties;
import com.ixsadex.mongodb.MongoDBSolrProcessor;
import com.ixsadex.mongodb.MongodbConnector;
import com.ixsadex.mongodb.converters.DotRepresentationOneConverter;
import com.ixsadex.mongodb.outputs.ConnectorOutput;

import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Runs a MongoDB data source's job through {@link MongodbConnector}: it copies the documents of the
 * data source's collections (converted by {@link DotRepresentationOneConverter}) and, with
 * process_oplog, then follows the oplog from the time of the job's checkpoint until the job is
 * stopped, so that a later run applies what changed since. Without process_oplog each run copies all
 * documents.
 */
public class MongoDBFetcher extends Fetcher {

  private MongodbConnector connector;

  @Override
  @SuppressWarnings("unchecked")
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    DataSource ds = job.getDataSource();
    ConnectorProperties properties = new ConnectorProperties();
    // list_hosts, list_credentials and tag_set_list are passed on as raw lists of maps; a missing
    // key gives null.
    properties.setMongoDbListHosts((List<Map<String, Object>>) ds.getProperty("list_hosts"));
    properties.setMongoDbListCredentials((List<Map<String, Object>>) ds.getProperty("list_credentials"));
    // Defaults when the keys are missing: every namespace ("*.*"), the oplog on, and a commit
    // batch of 1000.
    properties.setNamespaceInclusions(ds.getString("collections", "*.*"));
    properties.setProcessOplog(ds.getBoolean("process_oplog", true));
    properties.setBatchSizeCommit(ds.getInt("batch_size_solr_commit", 1000));
    properties.setReadPreferences(MongoDBReadPreference.create(ds.getString("read_preferences")));
    properties.setTagSetList((List<Map<String, Object>>) ds.getProperty("tag_set_list"));
    properties.setDocumentConverterClass(DotRepresentationOneConverter.class.getName());
    connector = new MongodbConnector(properties);
    connector.setConnectorOutput(new ConnectorOutput() {
      @Override
      public void sendDocument(PipelineDocument document, String action) throws Exception {
        // Each sent document is counted under its action name as well as under "input".
        process(document, action);
      }

      @Override
      public void deleteById(String id) throws Exception {
        process(PipelineDocument.newDelete(id, false), "deleted");
      }

      @Override
      public void deleteByNamespace(String dbName, String collectionName) throws Exception {
        // A dropped namespace becomes one delete-by-query on the namespace field, with
        // "db.collection" escaped for the query parser. Database "shop" and collection "a b" give
        // the value shop.a\ b, because the space is escaped and the dot is not.
        process(PipelineDocument.newDeleteByQuery(MongoDBSolrProcessor.NAMESPACE_FIELD_NAME + ":"
            + ClientUtils.escapeQueryChars(dbName + "." + collectionName), false), "deleted");
      }
    });
    connector.addStatusListener(new MongodbConnector.ConnectorStatusListener() {
      @Override
      public void started() {
      }

      @Override
      public void connected() {
      }

      @Override
      public void initialSyncFinished() {
      }

      @Override
      public void exceptionThrown(Throwable t) {
        // Records the failure on the job; start later leaves the state alone when the connector
        // ends in EXCEPTION.
        job.getJobStatus().failed(t);
      }

      @Override
      public void finished(MongodbConnector.State state) {
      }
    });
  }

  private void process(PipelineDocument document, String counter) throws Exception {
    // "input" is counted before processing, and the action counter only after job.process returns
    // without throwing, so a failed document shows up in input alone.
    job.getJobStatus().incrementCounter("input");
    job.process(document);
    job.getJobStatus().incrementCounter(counter);
  }

  /**
   * Runs until the copy ends or, following the oplog, until the job is stopped; a run without the
   * oplog ignores the checkpoint.
   */
  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    boolean oplog = job.getDataSource().getBoolean("process_oplog", true);
    // Without the oplog the store gets no checkpoint, so each run starts over instead of resuming.
    connector.setTimestampStore(new CheckpointTimestampStore(job, oplog ? lastCheckpoint : null));
    connector.run();
    if (connector.getState() == MongodbConnector.State.STOPPED) {
      job.getJobStatus().end(JobStatus.State.STOPPED);
    } else if (connector.getState() == MongodbConnector.State.ABORTED) {
      job.getJobStatus().end(JobStatus.State.ABORTED);
    } else if (connector.getState() != MongodbConnector.State.EXCEPTION) {
      job.getJobStatus().end(JobStatus.State.FINISHED);
    }
  }

  @Override
  public void stop() {
    // The job shows STOPPING until run returns in start, which then sets STOPPED.
    job.getJobStatus().setState(JobStatus.State.STOPPING);
    connector.stop();
  }

  @Override
  public void abort() {
    // The job shows ABORTING until run returns in start, which then sets ABORTED.
    job.getJobStatus().setState(JobStatus.State.ABORTING);
    connector.abort();
  }
}
