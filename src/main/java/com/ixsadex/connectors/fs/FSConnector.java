package com.ixsadex.connectors.fs;

import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.models.DataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connector of the file system data source types. It keeps, by data source, the directory
 * helpers of the data sources that trim their documents by the users' directory groups
 * ("enable_security_trimming"); the listener drops them with their data sources.
 */
public class FSConnector extends Connector {

  /**
   * Keyed by data source id. A concurrent map, so removals from the listener need no extra
   * locking.
   */
  final Map<String, Object> adHelpers = new ConcurrentHashMap<>();

  /**
   * Drops the data source's helper, so that the next search builds it from the current settings.
   */
  public void refreshAdHelper(DataSource ds) {
    // Removing an id that has no helper does nothing.
    adHelpers.remove(ds.getId());
  }
}
