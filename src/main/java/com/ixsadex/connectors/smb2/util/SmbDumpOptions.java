/*
 * Chained option holder: each setter stores one value and returns this, so a caller can configure
 * the whole option set in one expression. The getters hand the values back unchanged. Unset fields
 * keep Java defaults: false for the flags, 0 for oldLastModified, and null for dsId and
 * idsFromPreviousFullCrawl.
 */
package com.ixsadex.connectors.smb2.util;

import java.io.File;

public class SmbDumpOptions {
  /**
   * Fields are package-private, so classes in this util package can read them without the getters.
   */
  String dsId;
  boolean dumpFolders;
  boolean dumpExcludedFiles;
  boolean dumpErrors;
  boolean dumpFileMetadata;
  boolean dumpFileContents;
  long oldLastModified;
  /**
   * Stays null unless setIdsFromPreviousFullCrawl is called; no file is opened or checked here.
   */
  File idsFromPreviousFullCrawl;

  public String getDsId() {
    return dsId;
  }

  public SmbDumpOptions setDsId(String dsId) {
    this.dsId = dsId;
    return this;
  }

  public boolean isDumpFolders() {
    return dumpFolders;
  }

  public SmbDumpOptions setDumpFolders(boolean dumpFolders) {
    this.dumpFolders = dumpFolders;
    return this;
  }

  public boolean isDumpExcludedFiles() {
    return dumpExcludedFiles;
  }

  public SmbDumpOptions setDumpExcludedFiles(boolean dumpExcludedFiles) {
    this.dumpExcludedFiles = dumpExcludedFiles;
    return this;
  }

  public boolean isDumpErrors() {
    return dumpErrors;
  }

  public SmbDumpOptions setDumpErrors(boolean dumpErrors) {
    this.dumpErrors = dumpErrors;
    return this;
  }

  public boolean isDumpFileMetadata() {
    return dumpFileMetadata;
  }

  public SmbDumpOptions setDumpFileMetadata(boolean dumpFileMetadata) {
    this.dumpFileMetadata = dumpFileMetadata;
    return this;
  }

  public boolean isDumpFileContents() {
    return dumpFileContents;
  }

  public SmbDumpOptions setDumpFileContents(boolean dumpFileContents) {
    this.dumpFileContents = dumpFileContents;
    return this;
  }

  public long getOldLastModified() {
    return oldLastModified;
  }

  public SmbDumpOptions setOldLastModified(long oldLastModified) {
    this.oldLastModified = oldLastModified;
    return this;
  }

  public File getIdsFromPreviousFullCrawl() {
    return idsFromPreviousFullCrawl;
  }

  /**
   * Stores only the File reference, as the other setters do.
   */
  public SmbDumpOptions setIdsFromPreviousFullCrawl(File idsFromPreviousFullCrawl) {
    this.idsFromPreviousFullCrawl = idsFromPreviousFullCrawl;
    return this;
  }
}
