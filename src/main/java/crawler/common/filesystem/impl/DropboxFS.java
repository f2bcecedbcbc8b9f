/*
 * Maps the file-system calls onto a DropBoxMinimumFS: the existence, listing, date, length and
 * content calls forward to it, while names and parents are cut from the path string itself. init
 * must run before open, which marks the file system open only once the delegate has opened.
 * Writing is refused, so the file system is only read.
 */
package crawler.common.filesystem.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.filesystem.StreamableFS;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Dropbox account as a read-only file system, through {@link DropBoxDbxFS}. Paths are Dropbox
 * paths ("/folder/file"), with or without the scheme prefix "dropbox://".
 */
public class DropboxFS implements StreamableFS {

  public static final String SCHEME = "dropbox";

  /**
   * One delegate per instance, kept across close and open.
   */
  private final DropBoxMinimumFS dropbox = new DropBoxDbxFS();
  /**
   * Volatile, as isOpen may be read by threads other than the one that opens or closes.
   */
  private volatile boolean open;

  @Override
  public void init(CrawlConfig.View config) {
    dropbox.init(config);
  }

  @Override
  public void shutdown() {
    close();
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    // the schema requires the access token, and opening the file system tries it
  }

  @Override
  public void open() throws FSException {
    dropbox.open();
    open = true;
  }

  @Override
  public void close() {
    // The flag is cleared first, so isOpen reports false while the delegate closes.
    open = false;
    dropbox.close();
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public String getFileSeparator() {
    return "/";
  }

  @Override
  public String getScheme() {
    return SCHEME;
  }

  @Override
  public String getAbsolutePath(String path) {
    return path;
  }

  @Override
  public boolean exists(String path) throws FSException {
    return dropbox.exists(path);
  }

  @Override
  public String getName(String path) {
    String plain = FSUtils.removeScheme(path, SCHEME);
    return plain.substring(plain.lastIndexOf('/') + 1);
  }

  @Override
  public String getParent(String path) {
    // Null at the top level: "/a.txt" has its last slash at 0, giving null, while "/docs/a.txt"
    // gives "/docs".
    return FSUtils.removeScheme(path, SCHEME).lastIndexOf('/') <= 0 ? null : path.substring(0, path.lastIndexOf('/'));
  }

  @Override
  public boolean isDirectory(String path) throws FSException {
    return dropbox.isDirectory(path);
  }

  @Override
  public String[] getDirectoryListing(String path) throws FSException {
    return dropbox.getDirectoryListing(path);
  }

  @Override
  public long getLastModified(String path) throws FSException {
    return dropbox.getLastModified(path);
  }

  @Override
  public int getLength(String path) throws FSException {
    return dropbox.getLength(path);
  }

  @Override
  public Map<String, FS.Metadata> getMetadata(String path) throws FSException {
    Map<String, FS.Metadata> metadata = new LinkedHashMap<>();
    metadata.put(FS.Metadata.Keys.LAST_MODIFIED, new FS.Metadata(new Date(getLastModified(path)), Date.class));
    // The int length is widened to a long so that LENGTH holds the same type as on the local file
    // system; owner, group and permissions are not given.
    metadata.put(FS.Metadata.Keys.LENGTH, new FS.Metadata((long) getLength(path), Long.class));
    metadata.put(FS.Metadata.Keys.PARENT, new FS.Metadata(getParent(path), String.class));
    return metadata;
  }

  @Override
  public InputStream getInputStream(String path) throws FSException {
    return dropbox.getInputStream(path);
  }

  @Override
  public OutputStream getOutputStream(String path) throws FSException {
    throw new FSException("Dropbox is read only: " + path);
  }
}
