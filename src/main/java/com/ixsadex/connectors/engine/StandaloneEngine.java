/*
 * Runs one connector crawl inside the current process. It builds a data source from a
 * StandaloneEngineConfig and wires a Connector to a StandaloneConnectorDelegate and a
 * DefaultConnectorJob. Each document the job hands to its StandalonePipelineProcessor goes to the
 * caller's consumer. The job is initialised, then started, and then its crawl database is closed,
 * in that order.
 */
package com.ixsadex.connectors.engine;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.anda.AndaUtils;
import com.ixsadex.connectors.delegate.ConnectorDelegate;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.DefaultConnectorJob;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.io.File;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandaloneEngine {
  /**
   * Used as the pipeline, parser and collection of the data source built in runEngine.
   */
  public static final String SYSTEM = "_system";
  private static final Logger LOG = LoggerFactory.getLogger(StandaloneEngine.class);

  public void runEngine(
      StandaloneEngineConfig config,
      Consumer<PipelineDocument> pipelineDocumentConsumer) throws Exception {
    final MetricRegistry metricRegistry = new MetricRegistry();
    final ConnectorEvents events = new ConnectorEvents();
    final ConnectorMetrics metrics = new ConnectorMetrics(metricRegistry);

    // The only binding is Fetcher, resolved to the instance from the config, so anything injecting
    // Fetcher receives that same object.
    Injector injector = Guice.createInjector(
        (binder) -> {
          binder.bind(Fetcher.class).toInstance(config.getFetcher());
        }
    );

    DataSource dataSource = new DataSource(config.getConfigType(), config.getConnectorType());
    dataSource.setPipeline(SYSTEM);
    dataSource.setParserId(SYSTEM);
    dataSource.setCollection(SYSTEM);
    dataSource.setId(config.getDataSourceId());

    // Deletion runs before the job is created. deleteQuietly ignores a missing path or a failed
    // delete, so neither is reported.
    if (config.getClearCrawlDB()) {
      File path = AndaUtils.getCrawlDBPath(dataSource);
      LOG.info("Clearing classic CrawlDB: {}", path.getAbsolutePath());
      FileUtils.deleteQuietly(path);
    }

    PipelineProcessor pipelineProcessor = new StandalonePipelineProcessor(metrics, events, pipelineDocumentConsumer);
    DefaultConnectorJob defaultConnectorJob = new DefaultConnectorJob(pipelineProcessor);

    ConnectorConfig connectorConfig = new ConnectorConfig(config.getConnectorName(), config.getConnectorClassName());
    // The connector and the delegate refer to each other, so the connector is built first and
    // receives the delegate afterwards.
    Connector connector = new Connector();
    ConnectorDelegate delegate = new StandaloneConnectorDelegate(connectorConfig, injector, defaultConnectorJob, connector, config);
    connector.setDelegate(delegate);
    connector.setConfig(connectorConfig);
    // Requires a non-null fetcher, since getClass is called on it. Its class name is recorded so
    // the connector config names the class of the bound instance.
    connector.getConfig().setFetcherClass(config.getFetcher().getClass().getName());

    // Requires a non-null property map. Each entry is copied onto the data source before the job
    // is initialised with it.
    config.getDataSourceProperties().forEach(dataSource::setProperty);
    connector.registerDataSourceType(config.getConfigType(), config.getDataSourceType());
    defaultConnectorJob.init(connector, dataSource, pipelineProcessor);

    defaultConnectorJob.start();

    defaultConnectorJob.getDb().close();
  }
}
