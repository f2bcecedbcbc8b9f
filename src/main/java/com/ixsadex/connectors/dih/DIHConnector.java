package com.ixsadex.connectors.dih;

import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.util.List;

/**
 * Connector for imports from a JDBC to Solr.
 */
public class DIHConnector extends Connector {
  /**
   * Every data source gets its own directory under DS_DIR, named by its id; the fetcher, listener
   * and reset all build paths from this root.
   */
  public static String DATA_DIR = ConnectorsConstants.CONNECTORS_DATA_DIR + File.separator + "lucid.jdbc";
  public static String DS_DIR = DATA_DIR + File.separator + "datasources";

  @Override
  public void init() {
    super.init();
  }

  @Override
  public void reset(String dsId) throws Exception {
    File dir = new File(DS_DIR, dsId);
    // The import properties file is deleted before the base reset so the next import starts with
    // no recorded last index time.
    new DIHConfigurationManager(dir).removeDihPropFile(dsId);
    super.reset(dsId);
  }

  /**
   * Helper to reset all data sources for a particular collection
   * that use this connector
   * @param collection If non-null, will only reset data sources in this collection
   */
  public void resetAll(String collection) throws Exception {
    List<DataSource> datasources = getDataSources(collection);
    for (DataSource dataSource : datasources) {
      // Data sources of other connectors are skipped, since this reset only knows the JDBC
      // directory layout.
      if (!dataSource.getConnector().equals(getConfig().getName()))
        continue;

      // A null collection resets the matching data sources in every collection.
      if (collection == null || collection.equals(dataSource.getCollection()))
        reset(dataSource.getId());
    }
  }
}
