/*
 * Walks the configured path and feeds matching files through Solr's XMLLoader. For each add or
 * delete command in a file, the loader calls the inner processor, which turns it into a
 * PipelineDocument and hands it to the job. init must run before start, because start uses the
 * datasource, status and db that init stores. The field filename is shared state:
 * traverseDirectory sets it before each file is parsed, and the processor reads it through a
 * supplier to tag every document with its source file. An optional ConnectorDb records each file's
 * modification time so unchanged files can be skipped. It is opened as a batch before traversal
 * and committed, then asked to remove deleted items, after traversal.
 */
package com.ixsadex.connectors.solrxml;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.FetchItem;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.utils.FileUtils;
import com.ixsadex.connectors.utils.RandomId;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStreamBase;
import org.apache.solr.handler.loader.XMLLoader;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.DeleteUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetcher for SolrXML content from a filesystem, which will read the XML
 * and send to the pipeline the corresponding documents.
 * It supports both single XML files and directories.
 * It inspects all the files that are inside a directory (recursively) and indexes those files that match the
 * include pattern and do not match the exclude pattern.
 */
public class SolrXmlFetcher extends Fetcher {

  private static transient Logger LOG = LoggerFactory.getLogger(SolrXmlFetcher.class);

  /**
   * Holds the absolute path of the source file on each added document. The same field name is
   * passed to db.removeDeletedItems.
   */
  public static final String SOLRXML_FILE_FIELD = "_lw_solrxml_file_field";

  /**
   * Updated once per file just before it is filtered and parsed. Documents produced while a file
   * is being loaded therefore carry that file's path.
   */
  private String filename = "";
  private DataSource ds;
  private JobStatus status;
  private UpdateRequestProcessor processor;
  private ConnectorDb db;

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    this.ds = job.getDataSource();
    // Checking for null first means the context flag changes only when the property is present and
    // false.
    if (ds.getProperty(SolrXMLConfig.INCLUDE_DS_META) != null && !ds.getBoolean(SolrXMLConfig.INCLUDE_DS_META)) {
      job.getPipelineContext().set("apply_context_property", false);
    }
    this.status = job.getJobStatus();
    this.db = job.getDb();
  }

  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    // The lambda captures this instance, so each call to it returns the filename current at that
    // moment rather than the value at construction.
    processor = new SolrUpdateRequestProcessorWrapper(job, status, ds, () -> filename);
    String filePath = DataSourceUtils.getPath(ds);
    // The same random batch id is used for beginUpdates and for commitUpdates.
    String dbBatchId = RandomId.create();
    if (db != null) {
      try {
        db.beginUpdates(dbBatchId);
      } catch (Exception e) {
        LOG.warn("ConnectorDb can't start updating, disabling!", e);
        // Setting db to null turns off incremental tracking for the rest of this run: every file
        // is parsed, and the finally block skips the commit and the removal of deleted items.
        db = null;
      }
    }
    // The finally block commits the db batch and sets a final job state even if traversal throws.
    // Each db step catches its own exception, so a commit failure does not skip
    // removeDeletedItems.
    try {
      traverseDirectory(FileUtils.resolveRelativePath(filePath));
    } finally {
      if (db != null) {
        try {
          db.commitUpdates(dbBatchId);
        } catch (Exception e) {
          LOG.warn("Exception in ConnectorDb.commitUpdates, incremental state may be corrupted", e);
        }
        try {
          int numFilesDeleted = db.removeDeletedItems(job, SOLRXML_FILE_FIELD);
          status.incrementCounter("deleted", numFilesDeleted);
        } catch (Exception e) {
          LOG.warn("Exception running removeDeletedItems, some items may remain in output", e);
        }
        db.setClosing(false);
      }

      // Maps the running state to its end state: RUNNING to FINISHED, STOPPING to STOPPED,
      // ABORTING to ABORTED. Any other state is logged and ends as EXCEPTION.
      if (status.getState() == JobStatus.State.RUNNING) {
        status.end(JobStatus.State.FINISHED);
      } else if (status.getState() == JobStatus.State.STOPPING) {
        status.end(JobStatus.State.STOPPED);
      } else if (status.getState() == JobStatus.State.ABORTING) {
        status.end(JobStatus.State.ABORTED);
      } else {
        LOG.error("Unexpected state={} found while stopping connector", status.getState());
        status.end(JobStatus.State.EXCEPTION);
      }
    }
  }

  /**
   * Recurses depth-first. The stop/abort check happens only between directory entries, so a path
   * pointing at a single file is always processed.
   */
  private void traverseDirectory(File f) {
    if (f.isDirectory()) {
      File[] files = f.listFiles();
      if (files == null) {
        // directory could not be listed (e.g. no read permission)
        return;
      }
      for (File file : files) {
        if (status.isOneOf(JobStatus.State.STOPPING, JobStatus.State.ABORTING)) {
          // if interrupted then return
          return;
        }
        traverseDirectory(file);
      }
      return;
    }

    // Drop the file if it matches any exclude pattern
    filename = f.getAbsolutePath();
    // Exclusions are checked before inclusions, so a file matching both is skipped. String.matches
    // needs the whole absolute path to match, not just part of it.
    for (String excludePattern : DataSourceUtils.getExcludePattern(ds)) {
      if (filename.matches(excludePattern)) {
        LOG.warn(DataSourceUtils.msgDocSkipped(ds.getCollection(), ds, f.toURI().toString(), "file matches exclude pattern '" + excludePattern + "'"));
        return;
      }
    }

    // If the file doesn't match any include pattern, then it will be filtered too
    boolean toIndex = false;
    // An empty include list lets no file through, so every non-excluded file is logged as skipped.
    for (String includePattern : DataSourceUtils.getIncludePattern(ds)) {
      if (filename.matches(includePattern)) {
        toIndex = true;
        break;
      }
    }

    if (toIndex) {
      indexFile(f);
    } else {
      LOG.warn(DataSourceUtils.msgDocSkipped(ds.getCollection(), ds, f.toURI().toString(), "skipping file as it doesn't match any include pattern " + DataSourceUtils.getIncludePattern(ds).toString()));
    }
  }

  private void indexFile(File f) {
    // The file's lastModified value, as a string, is what the db compares. If shouldProcess
    // throws, the flag stays true and the file is parsed anyway.
    FetchItem fi = new FetchItem(String.valueOf(f.lastModified()), 1);
    if (db != null) {
      boolean shouldProcess = true;
      try {
        shouldProcess = db.shouldProcess(f.getAbsolutePath(), fi);
      } catch (Exception e) {
        LOG.warn("Exception from db.shouldProcess", e);
      }
      // A skipped unchanged file still counts as input, so input totals include unmodified files.
      if (!shouldProcess) {
        status.incrementCounter("unmodified");
        status.incrementCounter("input");
        return;
      }
    }
    try {
      ContentStreamBase.FileStream stream = new ContentStreamBase.FileStream(f);
      // A new loader is created for each file. load streams the file and calls
      // processor.processAdd or processDelete once for each command it reads.
      XMLLoader xmlLoader = new XMLLoader().init(null);
      ModifiableSolrParams params = new ModifiableSolrParams();
      SolrQueryRequest req = new LocalSolrQueryRequest(null, params);
      SolrQueryResponse rsp = new SolrQueryResponse();
      xmlLoader.load(req, rsp, stream, processor);
      if (db != null) {
        // The item is rebuilt with its size, fetch time and fetched flag, and recorded only after
        // a successful load. A file that fails is not marked as finished in the db.
        fi = new FetchItem(String.valueOf(f.lastModified()), 1);
        fi.setFetched(true);
        fi.setByteSize(f.length());
        fi.setFetchTime(System.currentTimeMillis());
        db.finishProcessing(f.getAbsolutePath(), fi);
      }
      if (LOG.isInfoEnabled()) {
        LOG.info("add document: " + f);
      }
    } catch (Exception e) {
      // Any exception, including an IOException thrown by the processor for a single document,
      // ends the load of this file, so later commands in it are not processed.
      LOG.warn(DataSourceUtils.msgDocFailed(ds.getCollection(), ds, f.toURI().toString(), e.getMessage()), e);
      status.incrementCounter("failed");
    }
  }

  /**
   * Since we're processing file contents as SolrXML, we just want to add the fields to the
   * document.
   */
  private static class SolrUpdateRequestProcessorWrapper extends UpdateRequestProcessor {

    private ConnectorJob job;
    private JobStatus crawlStatus;
    private DataSource ds;
    /**
     * Negative values become Integer.MAX_VALUE in the constructor, so comparisons against the
     * "new" counter treat them as unlimited.
     */
    private int maxDocs;
    private boolean maxDocsReached = false;
    Supplier<String> filenameSupplier;

    public SolrUpdateRequestProcessorWrapper(ConnectorJob job, JobStatus crawlStatus, DataSource ds, Supplier<String> s) {
      // A null next processor means commands are not passed down a chain; this class does all the
      // handling itself.
      super(null);
      this.job = job;
      this.crawlStatus = crawlStatus;
      this.ds = ds;
      this.maxDocs = ds.getInt("max_docs");
      if (maxDocs < 0) {
        maxDocs = Integer.MAX_VALUE;
      }
      this.filenameSupplier = s;
    }

    @Override
    public void processAdd(AddUpdateCommand cmd) throws IOException {
      // if we've reached limits or are aborting, then just return silently
      if (!reachedMaxDocs() && !isAborting()) {
        crawlStatus.incrementCounter("input");
        long startTime = System.nanoTime();
        SolrInputDocument doc = cmd.getSolrInputDocument();
        // The recorded fetch time covers only the getSolrInputDocument call, not reading the file.
        long endTime = System.nanoTime();
        if (ds.getBoolean(SolrXMLConfig.GENERATE_UNIQUE_KEY)) {
          // SolrInputDocument.addField appends a value, so if the XML already had an id, the
          // random value comes second and toPipelineDocument keeps the original.
          doc.addField("id", RandomId.create());
        }
        doc.addField(SOLRXML_FILE_FIELD, filenameSupplier.get());
        PipelineDocument d = toPipelineDocument(doc);
        Fetcher.addFetchTimeField(d, endTime - startTime);
        try {
          // "new" and "output" are incremented only after the job accepts the document. A failure
          // is counted, then rethrown as an IOException to end the current file.
          job.process(d);
          crawlStatus.incrementCounter("new");
          crawlStatus.incrementCounter("output");
        } catch (Throwable t) {
          crawlStatus.incrementCounter("failed");
          throw new IOException(t);
        }
      }
    }

    /**
     * Only the first value of "id" becomes the document id and any further values are dropped.
     * Every other field keeps all its values, in order.
     */
    private PipelineDocument toPipelineDocument(SolrInputDocument doc) {
      PipelineDocument d = new PipelineDocument();
      for (String name : doc.getFieldNames()) {
        SolrInputField f = doc.get(name);
        // stuff in the first value as the id
        if (name.equals("id")) {
          d.setId(String.valueOf(f.getFirstValue()));
        } else {
          for (Object o : f.getValues()) {
            d.addField(name, o);
          }
        }
      }
      return d;
    }

    @Override
    public void processDelete(DeleteUpdateCommand cmd) throws IOException {
      // if we've reached limits or are aborting, then just return silently
      if (!reachedMaxDocs() && !isAborting()) {
        crawlStatus.incrementCounter("input");
        try {
          // Solr delete commands carry either an id or a query. A command without an id becomes a
          // delete-by-query.
          if (cmd.id != null) {
            job.process(PipelineDocument.newDelete(cmd.id, false));
          } else {
            job.process(PipelineDocument.newDeleteByQuery(cmd.query, false));
          }
          crawlStatus.incrementCounter("deleted");
        } catch (Throwable t) {
          crawlStatus.incrementCounter("failed");
          throw new IOException(t);
        }
      }
    }

    /**
     * The check compares the "new" counter, which counts only successful adds, so deletes never
     * use up the limit. With maxDocs=2, after two adds new=2 >= 2, and every later add and delete
     * is ignored. The flag latches so the log line is written once.
     */
    private boolean reachedMaxDocs() {
      if (maxDocsReached) {
        return true;
      } else if (crawlStatus.getCounter("new") >= maxDocs) {
        LOG.info("Stopping crawl because maxDocs=" + maxDocs + " limit was reached or exceeded.");
        maxDocsReached = true;
        return true;
      } else {
        return false;
      }
    }

    /**
     * Only ABORTING is checked here. A STOPPING job stops traversal between files, but the file
     * already being parsed keeps sending documents.
     */
    public boolean isAborting() {
      return crawlStatus.getState() == JobStatus.State.ABORTING;
    }
  }

}
