/*
 * Collects metadata for a crawl job as string key/value pairs and hands it out as an unmodifiable
 * map. The Builder is itself a HashMap, and each with-method puts entries and returns the builder.
 * withConnectorJob fills the map from the job's data source plus its run id. withDatasource writes
 * the collection, connector type and data source id, and adds pipeline and parser only when they
 * are present.
 */
package com.ixsadex.connectors.utils;

import com.google.common.base.Strings;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contextual metadata for a particular running crawl job
 */
public class JobContext {
  private static final Logger LOG = LoggerFactory.getLogger(JobContext.class);

  public static final String JOB_RUN_ID = "jobRunId";

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("serial")
  public static class Builder extends HashMap<String, String> {
    /**
     * The constructor is package-private, so code outside this package gets instances from
     * JobContext.builder().
     */
    Builder() {
    }

    public Builder withConnectorJob(ConnectorJob job) {
      withDatasource(job.getDataSource());
      // The run id comes from the job status id, so the job must return a non-null status.
      withJobRunId(job.getJobStatus().getId());
      return this;
    }

    public Builder withDatasource(DataSource ds) {
      withCollection(ds.getCollection());
      withConnectorType(ds.getConnector());
      withDatasourceId(ds.getId());
      // Pipeline and parser go through withProperty and are dropped when null or empty, while
      // collection, connector type and id above are put even when null.
      withProperty("pipeline", ds.getPipeline());
      withProperty("parser", ds.getParserId());
      return this;
    }

    public Builder withCollection(String collection) {
      put("collectionId", collection);
      return this;
    }

    public Builder withConnectorType(String connectorType) {
      put("connectorType", connectorType);
      return this;
    }

    public Builder withDatasourceId(String datasourceId) {
      put("datasourceId", datasourceId);
      return this;
    }

    public Builder withJobRunId(String jobRunId) {
      put(JOB_RUN_ID, jobRunId);
      return this;
    }

    public Builder withProperty(String propertyName, String propertyValue) {
      // The entry is skipped when either the name or the value is null or empty:
      // withProperty("parser", "") leaves the map unchanged.
      if (Strings.isNullOrEmpty(propertyValue) || Strings.isNullOrEmpty(propertyName)) {
        return this;
      }
      put(propertyName, propertyValue);
      return this;
    }

    public Map<String, String> build() {
      // The map is copied before it is wrapped, so later calls on the builder do not change maps
      // that were already built.
      return Collections.unmodifiableMap(new HashMap<>(this));
    }
  }
}
