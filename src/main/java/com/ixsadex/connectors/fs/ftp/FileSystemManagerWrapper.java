package com.ixsadex.connectors.fs.ftp;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;

/**
 * <p>Holds a {@link org.apache.commons.vfs2.impl.StandardFileSystemManager} together with the
 * {@link org.apache.commons.vfs2.FileSystemOptions} used to resolve files through it.</p>
 *
 */

public class FileSystemManagerWrapper {

  public StandardFileSystemManager fileSystemManager;

  public FileSystemOptions fileSystemOptions;


}
