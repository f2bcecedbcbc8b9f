/*
 * Reacts to data-source events for the push connector. On ADD or UPDATE it fills in the URL
 * property if it is missing, and on REMOVE it stops the job. Events with any status other than OK
 * are ignored. The base service URL is built once from the app host and port, then reused for
 * every data source.
 */
package com.ixsadex.connectors.push;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.models.DataSource;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushConnectorListener extends ConnectorListener {

  private static final Logger LOG = LoggerFactory.getLogger(PushConnectorListener.class);

  /**
   * Built lazily by the first setUrl call and reused by later calls; setUrl is synchronized so
   * only one thread builds it.
   */
  private URL serviceUrl = null;

  @Override
  public void filteredEvent(DataSourceEvent event) {
    try {
      DataSource ds = event.getDataSource();
      if (DataSourceEvent.Type.ADD.toString().equals(event.getType()) &&
          DataSourceEvent.Status.OK.toString().equals(event.getStatus())) {
        if (ds.getProperty(PushConfig.URL) == null) {
          setUrl(ds);
        }
      } else if (DataSourceEvent.Type.UPDATE.toString().equals(event.getType()) &&
          DataSourceEvent.Status.OK.toString().equals(event.getStatus())) {

        // An UPDATE with no URL aborts the running job before the URL is regenerated, so it can
        // use a changed port. Once the URL is stored, later UPDATE events skip this branch.
        if (ds.getProperty(PushConfig.URL) == null) {
          cc.abortJob(ds.getId());
          setUrl(ds);
        }
      } else if (DataSourceEvent.Type.REMOVE.toString().equals(event.getType()) &&
          DataSourceEvent.Status.OK.toString().equals(event.getStatus())) {
        cc.stopJob(ds.getId());
      }
    } catch (Exception ex) {
      // Failures are printed and not rethrown, so a bad event does not stop later events from
      // being handled.
      ex.printStackTrace();
    }
  }

  /**
   * Stores the URL at which the data source's embedded Solr accepts documents, then saves the data
   * source. If the service URL cannot be built, or the access URL is malformed, the method logs
   * and leaves the data source unchanged.
   */
  private synchronized void setUrl(DataSource ds) {
    if (serviceUrl == null) {
      ConfigurationComponent config = cc.getInjector().getInstance(ConfigurationComponent.class);
      try {
        serviceUrl = new URL("http", config.getAppHostname(), config.getAppPort(), "/v1/connectors");
        LOG.info("Using serviceUrl=" + serviceUrl);
      } catch (Exception exc) {
        LOG.warn("Invalid service url", exc);
        return;
      }
    }

    int port = ds.getInt(PushConfig.PORT);
    URL url = null;
    try {
      url = new URL(serviceUrl.getProtocol(), serviceUrl.getHost(), port, "/solr/collection1");
    } catch (MalformedURLException exc) {
      LOG.warn("Error creating access url from serviceUrl='" + serviceUrl + "' and port=" + port, exc);
      return;
    }
    ds.setProperty(PushConfig.URL, url.toExternalForm());
    DataSourceManager dsm = cc.getInjector().getInstance(DataSourceManager.class);
    try {
      dsm.updateDataSource(ds);
    } catch (Exception exc) {
      LOG.warn("Error updating datasource id=" + ds.getId(), exc);
    }
  }
}
