package com.ixsadex.connectors.utils;

public class ArchivingHelper {

  private ArchivingHelper() {
  }

  /**
   * The id under which the raw form of a data source's document is kept.
   */
  public static String buildRawDocumentId(String dataSourceType, String dataSourceId, String documentId) {
    // The parts are joined unescaped, e.g. ("web", "ds1", "d9") gives "web/ds1/d9".
    return dataSourceType + "/" + dataSourceId + "/" + documentId;
  }
}
