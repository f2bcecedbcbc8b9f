package crawler.common.filesystem.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FSException;

import java.io.InputStream;

/**
 * What {@link DropboxFS} asks of a Dropbox account: the entries under paths, their metadata and
 * the contents of files.
 */
public interface DropBoxMinimumFS {

  /**
   * Runs before open and sets up the client from the view.
   */
  void init(CrawlConfig.View config);

  void open() throws FSException;

  boolean exists(String path) throws FSException;

  boolean isDirectory(String path) throws FSException;

  String[] getDirectoryListing(String path) throws FSException;

  long getLastModified(String path) throws FSException;

  int getLength(String path) throws FSException;

  void close();

  /**
   * The caller owns the returned stream and must close it.
   */
  InputStream getInputStream(String path) throws FSException;
}
