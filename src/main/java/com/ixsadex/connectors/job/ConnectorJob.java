/*
 * Declares one run of a connector over one data source. init ties the run to its connector, data
 * source and pipeline processor, and start, stop, abort and close act on that run. A fetcher such
 * as MongoDBFetcher hands each document it produces to process, and uses getJobStatus to count
 * documents and to record how the run ended.
 */
package com.ixsadex.connectors.job;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.util.Map;

/**
 * One run of a connector over one data source.
 */
public interface ConnectorJob {

  void init(Connector connector, DataSource ds, PipelineProcessor pipeline) throws Exception;

  void start() throws ConnectorException;

  void stop() throws ConnectorException;

  void abort() throws ConnectorException;

  void close() throws ConnectorException;

  String getId();

  JobStatus getJobStatus();

  DataSource getDataSource();

  Connector getConnector();

  PipelineProcessor getPipeline();

  Context getPipelineContext();

  ConnectorDb getDb();

  Map<String, Object> getAllStatus();

  Map<String, Object> getPipelineStats();

  void setCheckpoint(Map<String, Object> values);

  ConnectorMetrics getMetrics();

  ConnectorEvents getEvents();

  /**
   * Each document a fetcher produces comes through here; MongoDBFetcher counts it as input before
   * calling this and under its action only after this returns.
   */
  void process(PipelineDocument document) throws Exception;
}
