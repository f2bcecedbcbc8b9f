/*
 * Runs one JDBC import job on a background thread against an embedded Solr server, which it
 * configures from files kept under the data source's directory. start prepares the importer in a
 * fixed order: configuration, driver jars, generated configs, then the embedded server. The thread
 * then restores the last checkpoint into the import properties file, runs the import, and finishes
 * the pipeline. It then reads that file back as the new checkpoint. The thread and stop share the
 * importer field and the job status, and stop signals the running import through the importer.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.dih.driver.BlobStoreDriverSource;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connector fetcher for importing from JDBC and storing in Solr.
 */
public class DIHFetcher extends Fetcher {
  private static transient Logger LOG = LoggerFactory.getLogger(DIHFetcher.class);

  private final BlobStore blobStore;
  /**
   * Set by start; it stays null until start runs, so a stop before that only returns.
   */
  private DIHImporter importer;
  /**
   * Read from the pipeline context in init, so init must run before start, which uses it to build
   * the importer and to key the job.
   */
  private String batchId;

  @Inject
  public DIHFetcher(BlobStore blobStore) {
    this.blobStore = blobStore;
  }

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    batchId = job.getPipelineContext().getString("batch_id");
  }

  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    JobStatus status = job.getJobStatus();
    final DataSource ds = job.getDataSource();
    try {
      final String dir = DIHConnector.DS_DIR + File.separator + ds.getId();
      importer = new DIHImporter(dir, batchId);
      // Puts the job into the static DIHImporter.JOBS map under the batch id before the importer
      // is initialized.
      DIHImporter.JOBS.put(batchId, job);
      importer.init();
      // Strips the temporary sample suffix before looking up driver jars, so "sales_samplelw_tmp"
      // looks up jars for "sales".
      String collection = ds.getCollection().contains("_samplelw_tmp") ? ds.getCollection().replace("_samplelw_tmp", ""): ds.getCollection();
      BlobStoreDriverSource driverSource = new BlobStoreDriverSource(blobStore);
      importer.copyJdbcJars(driverSource, collection);
      importer.generateDihConfigs(ds);
      importer.startEmbeddedSolrServer();
      // Anything thrown before this thread starts is caught below and marks the job failed, so no
      // import runs.
      Thread t = new Thread("dihCrawl " + ds.getDescription() + " " + ds.getId()) {
        public void run() {
          try {
            status.running();
            loadCheckpoint(lastCheckpoint);
            DIHStatus res = importer.runImport(ds, null);
            LOG.info(res.toString());
            job.getPipeline().finish(true, job.getPipelineContext());
            // Runs after the pipeline finishes, so the checkpoint taken is the properties file
            // that this import left behind.
            saveCheckpoint();
            // A stop sets STOPPING, so a stopped run ends as STOPPED even if the import failed.
            // abort delegates to stop, so it also sets STOPPING, not ABORTING. Only a run that was
            // not stopped turns a FAILED import result into a job failure.
            switch (status.getState()) {
              case STOPPING:
                status.end(JobStatus.State.STOPPED);
                break;
              case ABORTING:
                status.end(JobStatus.State.ABORTED);
                break;
              default:
                if (res.getStatus() == DIHStatus.Status.FAILED)
                  status.failed(new RuntimeException("Data import handler returned failed status: " + res.getError()));
                else
                  status.end(JobStatus.State.FINISHED);
            }
          } catch (Exception e) {
            status.failed(e);
          } finally {
            // Shuts the embedded server down whether the import finished, failed or threw.
            importer.shutdown();
          }
        }
      };
      t.start();
    } catch (Throwable e) {
      status.failed(e);
    }
  }

  @Override
  public void stop() throws ConnectorException {
    // Has no effect unless the job is running.
    if (!job.getJobStatus().isRunning())
      return;

    if (importer != null) {
      job.getJobStatus().setState(JobStatus.State.STOPPING);
      try {
        importer.stopImport(job.getDataSource());
      } catch (Exception e) {
        throw new ConnectorException(e);
      }
    }
  }

  @Override
  public void abort() throws ConnectorException {
    stop();
  }

  public String getBatchId() {
    return batchId;
  }

  /**
   * Write the checkpoint into Solr's dataimport properties file
   */
  private void loadCheckpoint(Checkpoint checkpoint) throws ConnectorException {
    if (checkpoint == null)
      return;

    DataSource ds = job.getDataSource();
    File dir = new File(DIHConnector.DS_DIR, ds.getId());
    // The file is replaced, not merged. It gets the stored "file.timestamp" line followed by the
    // two index times, which are the entries saveCheckpoint reads back.
    File propFile = new File(dir, DIHConfigurationManager.CORE_NAME + File.separator + "conf" + File.separator +
      "dataimport_" + ds.getId() + ".properties");

    String content = "";
    Map<String, Object> params = checkpoint.getParams();
    content += params.get("file.timestamp");
    content += System.getProperty("line.separator");
    content += "last_index_time=" + params.get("last_index_time");
    content += System.getProperty("line.separator");
    content += "root.last_index_time=" + params.get("root.last_index_time");

    try {
      Files.write(propFile.toPath(), content.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    } catch (IOException e) {
      throw new ConnectorException(e);
    }
  }

  private void saveCheckpoint() throws ConnectorException {
    DataSource ds = job.getDataSource();
    File dir = new File(DIHConnector.DS_DIR, ds.getId());
    // If no properties file exists, the job's checkpoint is left unchanged.
    boolean dihPropsFileExists = new DIHConfigurationManager(dir).isDihPropFileExists(ds.getId());
    if (!dihPropsFileExists) return;
    File propFile = new File(dir, DIHConfigurationManager.CORE_NAME + File.separator + "conf" + File.separator +
      "dataimport_" + ds.getId() + ".properties");


    List<String> lines = null;
    Map<String, Object> params = new HashMap<String, Object>();
    try {

      lines = Files.readAllLines(propFile.toPath(), Charset.forName("UTF-8"));
      if (lines != null) {
        for (String line: lines) {
          // Each line with "=" is stored as a key and value, so "last_index_time=X" becomes key
          // "last_index_time". A line without "=" that begins with "#" is stored whole under
          // "file.timestamp", which loadCheckpoint writes back as the first line.
          if (line.indexOf("=") != -1) {
            String [] tokens = line.split("=");
            params.put(tokens[0], tokens[1]);
          } else if (line.startsWith("#")) {
            params.put("file.timestamp", line);
          }
        }
      }

      job.setCheckpoint(params);

    }catch (IOException e) {
      throw new ConnectorException(e);
    }
  }
}
