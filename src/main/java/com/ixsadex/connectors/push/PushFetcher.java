/*
 * Runs an embedded Jetty-hosted Solr on the data source's port so that documents sent to it enter
 * the connector job. start copies a minimal Solr layout into a fresh directory, then starts Jetty.
 * It then finds PushUpdateRequestProcessorFactory in the core's default update chain and gives it
 * the job, so each incoming update reaches the job's pipeline. stop shuts Jetty down, deletes that
 * directory and marks the job stopped; abort does the same.
 */
package com.ixsadex.connectors.push;

import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrCore;
import org.apache.solr.update.processor.UpdateRequestProcessorChain;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

public class PushFetcher extends Fetcher {

  /**
   * Set by start and read by stop; stays null if start failed before creating it.
   */
  JettySolrRunner runner = null;

  File solrDir = new File(ConnectorsConstants.CONNECTORS_DATA_DIR + File.separator + "lucid.push" + File.separator + "solr");
  File home;

  @Override
  public void start(Checkpoint lastCheckpoint) {

    // A new directory on each start, named like "<id>-<nanoTime>", so a restart never reuses an
    // earlier run's files.
    home = new File(solrDir, job.getDataSource().getId() + "-" + System.nanoTime());
    int port = job.getDataSource().getInt(PushConfig.PORT);

    // The ZooKeeper system properties are cleared while the embedded Solr starts
    // and restored afterwards.
    String zkHost = System.getProperty("zkHost");
    String zkRun = System.getProperty("zkRun");

    // Solr loads its classes, including the factory named in solrconfig.xml, through this
    // fetcher's class loader while starting; the caller's loader is put back in finally.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

    System.clearProperty("zkHost");
    System.clearProperty("zkRun");

    SolrCore core = null;

    try {

      initConfigs(home);

      // Marked starting before Jetty launches and running only once the factory holds the job, so
      // a failure in between ends in failed.
      job.getJobStatus().starting();

      runner = new JettySolrRunner(home.getAbsolutePath(), "/solr", port);
      runner.start();

      if (!runner.isRunning()) {
        throw new Exception("Unable to start embedded Solr - check connector logs.");
      }
      CoreContainer coreContainer = runner.getCoreContainer();
      core = coreContainer.getCore("collection1");
      // The empty name selects the core's default update chain, which must list
      // PushUpdateRequestProcessorFactory.
      UpdateRequestProcessorChain chain = core.getUpdateProcessingChain("");
      List<UpdateRequestProcessorFactory> f = chain.getProcessors();
      PushUpdateRequestProcessorFactory push = null;
      for (UpdateRequestProcessorFactory _f : f) {
        if (_f instanceof PushUpdateRequestProcessorFactory) {
          push = (PushUpdateRequestProcessorFactory) _f;
          break;
        }
      }
      if (push == null) {
        throw new Exception("PushUpdateRequestProcessorFactory not found in the config!!!");
      } else {
        // Until setJob runs, the factory's getInstance throws, so updates that arrive earlier are
        // rejected.
        push.setJob(job);
      }

      job.getJobStatus().running();

    } catch (Exception se) {
      // A partly started Jetty is stopped so that the port is released. A failure to stop is
      // reported first, then the start error.
      if (runner != null && runner.isRunning()) {
        try {
          runner.stop();
        } catch (Exception t) {
          job.getJobStatus().failed(t);
        }
      }
      job.getJobStatus().failed(se);
      return;
    } finally {
      // getCore takes a reference on the core, which is released here whether or not start
      // succeeded.
      if (core != null)
        core.close();
      Thread.currentThread().setContextClassLoader(classLoader);
      // Properties that were unset before start stay cleared; only values that existed are
      // restored.
      if (zkHost != null) {
        System.setProperty("zkHost", zkHost);
      }
      if (zkRun != null) {
        System.setProperty("zkRun", zkRun);
      }
    }
  }

  public PipelineProcessor getPipeline() {
    return job.getPipeline();
  }

  @Override
  public void stop() {
    // If stopping Jetty fails, the job is marked failed and the directory is kept.
    if (runner != null && runner.isRunning()) {
      try {
        runner.stop();
      } catch (Exception saf) {
        job.getJobStatus().failed(saf);
        return;
      }
    }

    if (home != null) {
      try {
        // A failure to delete the directory is ignored, and the job still ends as STOPPED.
        FileUtils.deleteDirectory(home);
      } catch (IOException io) {
        // ok
      }
    }
    job.getJobStatus().end(JobStatus.State.STOPPED);
  }

  private void copyResourceToFile(String resourcePath, File file) throws IOException {
    // Resources are read from the /push_config tree on this class's classpath.
    InputStream is = getClass().getResourceAsStream(resourcePath);
    OutputStream os = null;
    try {
      os = new FileOutputStream(file);
      org.apache.commons.io.IOUtils.copy(is, os);
    } finally {
      if (os != null) {
        IOUtils.closeQuietly(os);
      }
      if (is != null) {
        IOUtils.closeQuietly(is);
      }
    }
  }

  /**
   * These names give the layout under home: solr.xml, collection1/core.properties and
   * collection1/conf with solrconfig.xml and schema.xml.
   */
  private static String SOLRCONFIG_FILENAME = "solrconfig.xml";
  private static String SCHEMACONFIG_FILENAME = "schema.xml";
  private static String SOLRXML_FILENAME = "solr.xml";
  private static String CORE_PROPERTIES = "core.properties";
  public static String CORE_NAME = "collection1";

  /**
   * Copy the few files required to run embedded Solr to the given location.
   */
  private void initConfigs(File dir) throws IOException {
    // Existing files are kept and only missing ones are copied. Because home is new on each start,
    // all four are normally copied.
    dir.mkdirs();
    File solrXmlFile = new File(dir, SOLRXML_FILENAME);
    if (!solrXmlFile.exists()) {
      copyResourceToFile("/push_config/" + SOLRXML_FILENAME, solrXmlFile);
    }

    File coreDir = new File(dir, CORE_NAME);
    coreDir.mkdirs();
    File corePropertiesFile = new File(coreDir, CORE_PROPERTIES);
    if (!corePropertiesFile.exists()) {
      copyResourceToFile("/push_config/" + CORE_NAME + "/" + CORE_PROPERTIES, corePropertiesFile);
    }

    File confDir = new File(coreDir, "/conf");
    confDir.mkdirs();
    File solrConfigFile = new File(confDir, SOLRCONFIG_FILENAME);
    if (!solrConfigFile.exists()) {
      copyResourceToFile("/push_config/" + CORE_NAME + "/conf/" + SOLRCONFIG_FILENAME, solrConfigFile);
    }

    File schemaConfigFile = new File(confDir, SCHEMACONFIG_FILENAME);
    if (!schemaConfigFile.exists()) {
      copyResourceToFile("/push_config/" + CORE_NAME + "/conf/" + SCHEMACONFIG_FILENAME, schemaConfigFile);
    }
  }

  @Override
  public void abort() throws ConnectorException {
    stop();
  }

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
  }

}
