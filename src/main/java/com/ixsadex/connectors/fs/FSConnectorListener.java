/*
 * Handles data source events for the file-system connector. Events whose status is not OK are
 * ignored. A REMOVE drops the source's entry from the connector's adHelpers and resets its state,
 * and any other type refreshes the entry through refreshAdHelper.
 */
package com.ixsadex.connectors.fs;

import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.models.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSConnectorListener extends ConnectorListener
{
  private static final Logger LOG = LoggerFactory.getLogger(FSConnectorListener.class);

  @Override
  public void filteredEvent(DataSourceEvent event)
  {
    if(!DataSourceEvent.Status.OK.toString().equals(event.getStatus())){
      return;
    }
    DataSource ds = event.getDataSource();
    if(DataSourceEvent.Type.REMOVE.toString().equals(event.getType())) {
      ((FSConnector)cc).adHelpers.remove(ds.getId());
      // A failed reset is only logged, so the adHelpers entry removed above stays removed.
      try {
        cc.reset(ds.getId());
      }
      catch (Exception e) {
        LOG.warn("Unable to reset state for dsId=" + ds.getId(), e);
      }
    }else {
      ((FSConnector)cc).refreshAdHelper(ds);
    }
  }
}
