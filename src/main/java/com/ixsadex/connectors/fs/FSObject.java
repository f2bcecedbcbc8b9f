package com.ixsadex.connectors.fs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * A file or directory of an {@link FS}, with its metadata.
 */
public abstract class FSObject {

  /**
   * Default for acls, so getAcls() returns an empty array, not null, unless a subclass sets null.
   */
  public static final String[] EMPTY_ACLS = new String[0];

  protected String name;
  protected String uri;
  protected String owner;
  protected String group;
  protected boolean directory;
  /**
   * Size in bytes; lastModified is in epoch milliseconds, since FSFetcher turns it into a Date.
   */
  protected long size;
  protected long lastModified;
  protected String[] acls = EMPTY_ACLS;

  /**
   * The directory's entries; null for a file.
   */
  public abstract Iterable<FSObject> getChildren() throws IOException;

  /**
   * The file's content; null for a directory.
   */
  public abstract InputStream open() throws IOException;

  /**
   * The media type, guessed from the name unless the file system keeps one.
   */
  public String getContentType() {
    // Guesses from the name's extension and gives null when it knows none, such as for "README".
    return URLConnection.guessContentTypeFromName(name);
  }

  /**
   * Frees what the object holds of its file system.
   */
  public void dispose() {
  }

  public String getName() {
    return name;
  }

  public String getUri() {
    return uri;
  }

  public String getOwner() {
    return owner;
  }

  public String getGroup() {
    return group;
  }

  public boolean isDirectory() {
    return directory;
  }

  public long getSize() {
    return size;
  }

  public long getLastModified() {
    return lastModified;
  }

  public String[] getAcls() {
    return acls;
  }
}
