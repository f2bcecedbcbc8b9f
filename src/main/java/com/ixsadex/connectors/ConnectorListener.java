package com.ixsadex.connectors;

import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.datasource.DataSourceListener;
import com.ixsadex.connectors.models.DataSource;

public abstract class ConnectorListener implements DataSourceListener{

  protected Connector cc;

  public void setConnector(Connector cc){
    this.cc = cc;
  }

  /**
   * Forwards only events whose data source belongs to this listener's connector; cc must be set
   * first, because cc.getConfig() is read on every non-null event.
   */
  @Override
  public void processEvent(DataSourceEvent event) {
    DataSource ds = event.getDataSource();

    // can't operate on a null ds
    if (ds == null || !ds.getConnector().equals(cc.getConfig().getName())) {
      return;
    }

    filteredEvent(event);
  }

  /**
   * Handles an event whose DataSource belongs to this listener's connector.
   * @param event
   */
  public abstract void filteredEvent(DataSourceEvent event);

}
