package org.apache.commons.vfs2.provider.sftp;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The settings of the SFTP file systems that {@link CustomSftpFileProvider} opens: the options of
 * the standard SFTP provider, and the user and password that it logs in with (for every SFTP
 * file system of the process).
 */
public class CustomSftpFileSystemConfigBuilder {

  /**
   * One instance for the whole process. User and password live here rather than in
   * FileSystemOptions, so a set applies to every SFTP file system opened afterwards.
   */
  private static final CustomSftpFileSystemConfigBuilder INSTANCE = new CustomSftpFileSystemConfigBuilder();

  /**
   * Volatile, so a value set on one thread is seen by a provider opening a file system on another.
   */
  private volatile String user;
  private volatile String password;

  private CustomSftpFileSystemConfigBuilder() {
  }

  public static CustomSftpFileSystemConfigBuilder getInstance() {
    return INSTANCE;
  }

  /**
   * These setters store under the standard SFTP builder, so they match options set through
   * SftpFileSystemConfigBuilder directly.
   */
  public void setStrictHostKeyChecking(FileSystemOptions options, String hostKeyChecking) throws FileSystemException {
    SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(options, hostKeyChecking);
  }

  public void setUserDirIsRoot(FileSystemOptions options, boolean userDirIsRoot) {
    SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, userDirIsRoot);
  }

  public void setTimeout(FileSystemOptions options, Integer timeoutMillis) {
    SftpFileSystemConfigBuilder.getInstance().setSessionTimeoutMillis(options, timeoutMillis);
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }
}
