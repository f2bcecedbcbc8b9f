package org.apache.commons.vfs2.provider.sftp;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * The SFTP provider of the FTP connector: it logs in with the user and password of
 * {@link CustomSftpFileSystemConfigBuilder} (those of the URL when it gives some), and its files
 * show their SFTP attributes ({@link CustomSftpFileObject}).
 */
public class CustomSftpFileProvider extends SftpFileProvider {

  @Override
  protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions options) throws FileSystemException {
    // The cast throws ClassCastException unless the provider is handed GenericFileName roots.
    GenericFileName root = (GenericFileName) name;
    CustomSftpFileSystemConfigBuilder settings = CustomSftpFileSystemConfigBuilder.getInstance();
    // A user or password in the URL wins over the process-wide setting. When neither gives one,
    // null is passed on as null rather than as an empty array.
    String user = null != root.getUserName() ? root.getUserName() : settings.getUser();
    String password = null != root.getPassword() ? root.getPassword() : settings.getPassword();
    // The session is opened before the file system exists, and the same options go to both.
    return new CustomSftpFileSystem(root, SftpClientFactory.createConnection(root.getHostName(), root.getPort(),
        null == user ? null : user.toCharArray(), null == password ? null : password.toCharArray(), options), options);
  }
}
