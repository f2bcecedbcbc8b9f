/*
 * Callback through which a listener receives one DataSourceEvent per call.
 */
package com.ixsadex.connectors.datasource;

public interface DataSourceListener
{
  public void processEvent(DataSourceEvent ev);
}
