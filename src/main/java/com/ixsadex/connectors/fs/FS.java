/*
 * Abstract base for file-system access: subclasses receive their data source when constructed, get
 * the job through init, resolve paths with get, and release resources with close.
 */
package com.ixsadex.connectors.fs;

import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;

import java.io.IOException;

/**
 * An abstraction layer on top of file systems
 */
public abstract class FS
{
  protected DataSource fsds;
  protected ConnectorJob state;
  protected FS(DataSource fsds){
    this.fsds = fsds;
  }

  public void init(ConnectorJob state){
    this.state = state;
  }
  public abstract FSObject get(String path) throws IOException;

  public abstract void close();
}
