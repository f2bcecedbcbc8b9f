/*
 * Fluent builder that gathers start links, credentials, thread count, dump directory, link
 * checker, timeouts, file-size limits and the DFS flag. It then passes itself to the
 * SmbDumpUtility constructor. Every setter returns this for chaining, and nothing is validated
 * here: unset numbers stay 0, unset booleans false and unset references null.
 */
package com.ixsadex.connectors.smb2.util;

import com.ixsadex.connectors.smb2.client.SmbJURL;

import crawler.common.LinkChecker;

import java.util.List;

public class SmbDumpUtilityBuilder {
  /**
   * Package-private, so SmbDumpUtility in the same package can read these fields directly from the
   * builder.
   */
  List<SmbJURL> startLinks;
  String username;
  String password;
  String domain;
  int numThreads;
  String dumpDirectory;
  LinkChecker linkChecker;
  long timeout;
  long socketTimeout;
  /**
   * The size bounds are int, so they cannot exceed Integer.MAX_VALUE bytes.
   */
  int minFileSizeBytes;
  int maxFileSizeBytes;
  boolean enableDfs;

  public SmbDumpUtilityBuilder setStartLinks(List<SmbJURL> startLinks) {
    this.startLinks = startLinks;
    return this;
  }

  public SmbDumpUtilityBuilder setUsername(String username) {
    this.username = username;
    return this;
  }

  public SmbDumpUtilityBuilder setPassword(String password) {
    this.password = password;
    return this;
  }

  public SmbDumpUtilityBuilder setDomain(String domain) {
    this.domain = domain;
    return this;
  }

  public SmbDumpUtilityBuilder setNumThreads(int numThreads) {
    this.numThreads = numThreads;
    return this;
  }

  public SmbDumpUtilityBuilder setDumpDirectory(String dumpDirectory) {
    this.dumpDirectory = dumpDirectory;
    return this;
  }

  public SmbDumpUtilityBuilder setLinkChecker(LinkChecker linkChecker) {
    this.linkChecker = linkChecker;
    return this;
  }

  public SmbDumpUtilityBuilder setTimeout(long timeout) {
    this.timeout = timeout;
    return this;
  }

  public SmbDumpUtilityBuilder setSocketTimeout(long socketTimeout) {
    this.socketTimeout = socketTimeout;
    return this;
  }

  public SmbDumpUtilityBuilder setMinFileSizeBytes(int minFileSizeBytes) {
    this.minFileSizeBytes = minFileSizeBytes;
    return this;
  }

  public SmbDumpUtilityBuilder setMaxFileSizeBytes(int maxFileSizeBytes) {
    this.maxFileSizeBytes = maxFileSizeBytes;
    return this;
  }

  public SmbDumpUtilityBuilder setEnableDfs(boolean enableDfs) {
    this.enableDfs = enableDfs;
    return this;
  }

  /**
   * Each call creates a new SmbDumpUtility from the builder's current values, so the builder can
   * be reused after further setter calls.
   */
  public SmbDumpUtility createSmbDumpUtility() {
    return new SmbDumpUtility(this);
  }
}
