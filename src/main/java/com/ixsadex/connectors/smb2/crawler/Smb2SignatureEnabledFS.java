package com.ixsadex.connectors.smb2.crawler;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;

/**
 * Signature methods used by the fetcher, which casts its file system to this type in init.
 */
public interface Smb2SignatureEnabledFS extends FS {

  /**
   * Generate a crawl signature for a url and its acls
   */
  String createCrawlSignature(String originalUrl, String acls) throws FSException;

  /**
   * Generate a link signature for a url
   */
  String createLinkSignature(String link) throws FSException;

  /**
   * Compare two signatures and return <code>true</code> if they're equals.
   */
  boolean equals(String oldSignature, String newSignature) throws FSException;
}
