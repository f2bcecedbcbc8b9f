package com.ixsadex.connectors.anda.type.suggester;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.filesystem.FSUtils;
import crawler.common.filesystem.impl.DropboxFS;

import java.util.List;

/**
 * Suggests a Dropbox data source for an input such as "dropbox:///folder".
 */
public class DropboxSuggesterUtils {

  /**
   * Connector id given to every data source this class suggests.
   */
  public static final String CONNECTOR = "lucid.dropbox";

  private DropboxSuggesterUtils() {
  }

  /**
   * A data source of the type whose start link is the input's Dropbox path.
   */
  public static DataSource createDataSourceFrominput(String input, String type, ObjectType schema) {
    DataSource dataSource = new DataSource(type, CONNECTOR, schema);
    // The input is trimmed before its scheme is removed, so surrounding spaces never reach the
    // start link; a null input throws on trim.
    dataSource.setProperty("startLinks", List.of(FSUtils.removeScheme(input.trim(), DropboxFS.SCHEME)));
    return dataSource;
  }
}
