package com.ixsadex.connectors.fs;

import com.ixsadex.connectors.fs.ds.FSType;
import com.ixsadex.connectors.models.DataSource;

/**
 * Interface for factory used to construct
 * FS instances for use.
 */
public interface FSFactory
{
  /**
   * May throw any exception, so callers must handle failures broader than IOException.
   */
  public FS createFS(DataSource fsds) throws Exception;
  /**
   * Reports which file system type serves a datasource without building an FS.
   */
  public FSType getType(DataSource ds);
}
