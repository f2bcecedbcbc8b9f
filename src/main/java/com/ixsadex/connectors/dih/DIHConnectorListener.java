/*
 * Deletes the generated import configuration of a data source after it has been removed
 * successfully. Every other event type, and any event whose status is not OK, is ignored.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;

/**
 * Handle events for data sources
 */
public class DIHConnectorListener extends ConnectorListener {
  @Override
  public void filteredEvent(DataSourceEvent event) {
    if (!DataSourceEvent.Status.OK.toString().equals(event.getStatus()))
      return;

    if (DataSourceEvent.Type.REMOVE.toString().equals(event.getType())) {
      DataSource ds = event.getDataSource();

      // The directory path is built from DS_DIR and the data source id, the same way the connector
      // and the fetcher build it.
      File dir = new File(DIHConnector.DS_DIR, ds.getId());
      new DIHConfigurationManager(dir).removeConfigs();
    }
  }
}
