/*
 * Holds the settings for one standalone run as a mutable bean whose setters return the same
 * instance, so calls can be chained. StandaloneEngine and StandaloneConnectorDelegate read it only
 * through the getters.
 */
package com.ixsadex.connectors.engine;

import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.fetcher.Fetcher;

import java.util.Map;

public class StandaloneEngineConfig {
  /**
   * Used both as the data source's type and as the single key in the delegate's data source type
   * map.
   */
  private String configType;
  /**
   * Forms the middle directory of the crawl database path and is the connector value given to the
   * data source.
   */
  private String connectorType;
  private String connectorName;
  private String connectorClassName;

  /**
   * Bound as the Fetcher in the engine's injector. It must be set before a run, because the engine
   * calls getClass on it.
   */
  private Fetcher fetcher;
  /**
   * Stored as the given reference, not copied, so changes the caller makes before a run are seen
   * when the engine reads it. It must be non-null for a run.
   */
  private Map<String,Object> dataSourceProperties;
  private String dataSourceId;
  /**
   * Defaults to false, which leaves any earlier crawl database in place.
   */
  private boolean clearCrawlDB;
  private DataSourceType dataSourceType;

  public String getConfigType() {
    return configType;
  }

  public StandaloneEngineConfig setConfigType(String configType) {
    this.configType = configType;
    return this;
  }

  public String getConnectorType() {
    return connectorType;
  }

  public StandaloneEngineConfig setConnectorType(String connectorType) {
    this.connectorType = connectorType;
    return this;
  }

  public String getConnectorName() {
    return connectorName;
  }

  public StandaloneEngineConfig setConnectorName(String connectorName) {
    this.connectorName = connectorName;
    return this;
  }

  public String getConnectorClassName() {
    return connectorClassName;
  }

  public StandaloneEngineConfig setConnectorClassName(String connectorClassName) {
    this.connectorClassName = connectorClassName;
    return this;
  }

  public DataSourceType getDataSourceType() {
    return dataSourceType;
  }

  public StandaloneEngineConfig setDataSourceType(DataSourceType dataSourceType) {
    this.dataSourceType = dataSourceType;
    return this;
  }

  public Fetcher getFetcher() {
    return fetcher;
  }

  public StandaloneEngineConfig setFetcher(Fetcher fetcher) {
    this.fetcher = fetcher;
    return this;
  }

  public Map<String, Object> getDataSourceProperties() {
    return dataSourceProperties;
  }

  public StandaloneEngineConfig setDataSourceProperties(Map<String, Object> dsProps) {
    this.dataSourceProperties = dsProps;
    return this;
  }

  public String getDataSourceId() {
    return dataSourceId;
  }

  public StandaloneEngineConfig setDataSourceId(String dataSourceId) {
    this.dataSourceId = dataSourceId;
    return this;
  }

  public boolean getClearCrawlDB() {
    return clearCrawlDB;
  }

  public StandaloneEngineConfig setClearCrawlDB(boolean clearCrawlDB) {
    this.clearCrawlDB = clearCrawlDB;
    return this;
  }
}
