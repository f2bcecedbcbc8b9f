package com.ixsadex.connectors.smb2.client.fs;

import com.hierynomus.smbj.share.File;
import com.ixsadex.connectors.smb2.client.SmbJURL;

import java.io.IOException;
import java.io.InputStream;

/**
 * The stream of a file on a share, which owns the file's handle: closing the stream closes the
 * handle too.
 */
public class SmbJInputStream extends InputStream {

  private final File file;
  private final InputStream in;
  private final SmbJURL url;

  /**
   * Ownership of file passes to this stream; close() closes it.
   */
  public SmbJInputStream(File file, InputStream in, SmbJURL url) {
    this.file = file;
    this.in = in;
    this.url = url;
  }

  @Override
  public int read() throws IOException {
    return in.read();
  }

  /**
   * Forwarded so bulk reads avoid InputStream's byte-at-a-time default.
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
  }

  @Override
  public void close() throws IOException {
    try {
      // The finally closes the file handle even if closing the data stream throws.
      in.close();
    } finally {
      file.close();
    }
  }

  @Override
  public String toString() {
    return url.getUrl();
  }
}
