/*
 * Keeps each data source's crawldb directory in step with data source events: a successful add
 * creates it and a successful remove deletes it. Events without OK status, and other event types,
 * are ignored.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaConnectorListener extends ConnectorListener {
  private static final Logger LOG = LoggerFactory.getLogger(AndaConnectorListener.class);

  public AndaConnectorListener() {
    LOG.info("Creating AndaConnectorListener");
  }

  public void filteredEvent(DataSourceEvent event) {
    DataSource ds = event.getDataSource();

    if (DataSourceEvent.Status.OK.toString().equals(event.getStatus())) {
      switch (DataSourceEvent.Type.valueOf(event.getType())) {
        case ADD:
          File crawlDBPath = AndaUtils.getCrawlDBPath(ds);

          // mkdirs also returns false when the directory already exists, so only a directory that
          // is still missing is logged as an error.
          if (crawlDBPath.mkdirs()) {
            LOG.info("Created the crawldb directory: {}", crawlDBPath.getAbsolutePath());
          } else if (!crawlDBPath.exists()) {
            LOG.error("Failed to create the crawldb directory: {}", crawlDBPath.getAbsolutePath());
          }
          break;
        case REMOVE:
          try {
            // A failed deletion is only logged as a warning, not rethrown.
            FileUtils.deleteDirectory(AndaUtils.getCrawlDBPath(ds));
          } catch (IOException e) {
            LOG.warn("Failed to remove the crawldb directory", e);
          }
          break;
      }
    }
  }
}
