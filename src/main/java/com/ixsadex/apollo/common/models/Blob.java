package com.ixsadex.apollo.common.models;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

/**
 * One file of the blob store, with its id and metadata.
 */
public class Blob {

  private final String id;
  private final File file;
  private final Map<String, String> metadata;

  public Blob(String id, File file, Map<String, String> metadata) {
    this.id = id;
    this.file = file;
    this.metadata = metadata;
  }

  public String getId() {
    return id;
  }

  public long getSize() {
    return file.length();
  }

  public Date getModifiedTime() {
    return new Date(file.lastModified());
  }

  public Map<String, String> getMetadata() {
    return metadata;
  }

  public InputStream open() throws FileNotFoundException {
    return new FileInputStream(file);
  }
}
