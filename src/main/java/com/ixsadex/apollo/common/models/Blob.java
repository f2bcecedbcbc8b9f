package com.ixsadex.apollo.common.models;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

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
    // Read from the file on each call; 0 when the file is gone.
    return file.length();
  }

  public Date getModifiedTime() {
    // The epoch, time 0, when the file is gone.
    return new Date(file.lastModified());
  }

  /**
   * The media type that the metadata "contentType" gives, if any.
   */
  public String getContentType() {
    // Null when the metadata has no such key.
    return metadata.get("contentType");
  }

  /**
   * The MD5 digest of the content, in hex.
   */
  public String getMD5() throws IOException {
    // Reads the whole file on each call; the stream is closed even when reading fails.
    try (InputStream in = open()) {
      return DigestUtils.md5Hex(in);
    }
  }

  public Map<String, String> getMetadata() {
    return metadata;
  }

  /**
   * A stream of the content; an UncheckedIOException when the blob's file is gone.
   */
  public InputStream open() {
    try {
      return new FileInputStream(file);
    } catch (FileNotFoundException e) {
      throw new UncheckedIOException(e);
    }
  }
}
