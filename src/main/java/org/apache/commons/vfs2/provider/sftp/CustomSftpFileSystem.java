/*
 * Plugs CustomSftpFileObject into a standard VFS SFTP file system so its files can show their SFTP
 * attributes. CustomSftpFileProvider builds it over a session it has already opened.
 */
package org.apache.commons.vfs2.provider.sftp;

import com.jcraft.jsch.Session;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * An SFTP file system whose files are {@link CustomSftpFileObject}s.
 */
public class CustomSftpFileSystem extends SftpFileSystem {

  protected CustomSftpFileSystem(GenericFileName rootName, Session session, FileSystemOptions options) {
    super(rootName, session, options);
  }

  /**
   * SftpFileSystem calls this factory for each new file object, so overriding it is what swaps in
   * the attribute-showing class.
   */
  @Override
  protected FileObject createFile(AbstractFileName name) throws FileSystemException {
    return new CustomSftpFileObject(name, this);
  }
}
