/*
 * Implements the crawler's filesystem over Apache Commons VFS for FTP and SFTP URLs. get chooses
 * SFTP or FTP by the path prefix, builds a freshly configured manager with the data source's
 * credentials, resolves the path, which must be an existing directory, and wraps it as an
 * FSObject. FtpObject captures listing metadata through reflection, lists children by re-resolving
 * its own URI through the same manager, and streams file content. The manager created by the
 * latest get is stored here and shut down by close, while the objects built from it share that
 * manager.
 */
package com.ixsadex.connectors.fs.ftp;

import com.ixsadex.connectors.fs.FS;
import com.ixsadex.connectors.fs.FSObject;
import com.ixsadex.connectors.models.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileObject;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.CustomSftpFileObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpFS extends FS {
  private static final Logger LOG = LoggerFactory.getLogger(FtpFS.class);

  /**
   * Set by every get call; close acts on whichever manager was stored last.
   */
  private FileSystemManagerWrapper fileSystemManagerWrapper;

  public FtpFS(final DataSource fsds) {
    super(fsds);
  }

  @Override
  public FSObject get(String path) throws IOException {
    // fsds is the data source held by FS; credentials are reread on each call.
    final String user = (String) fsds.getProperty("username");
    final String pass = (String) fsds.getProperty("password");

    try {
      if (path.startsWith("sftp")) {
        final SftpFS sftp = new SftpFS();
        fileSystemManagerWrapper = sftp.loadManager(user, pass);
        final CustomSftpFileObject fileObject = sftp.resolveFileSftp(path, fileSystemManagerWrapper);
        return new SftpFS.SftpObject(fileObject, sftp, fileSystemManagerWrapper);
      } else {
        fileSystemManagerWrapper = loadFtpManager(user, pass);
        final FtpFileObject fileObject = resolveFileFtp(path, fileSystemManagerWrapper);
        return new FtpObject(fileObject, this, fileSystemManagerWrapper);
      }
    } catch (Exception e) {
      // The rethrown IOException carries only the cause's text, not the cause object.
      throw new IOException(e.toString());
    }
  }

  @Override
  public void close() {
    // This also closes a manager whose resolve step failed, because get stores the wrapper before
    // resolving.
    if (fileSystemManagerWrapper != null && fileSystemManagerWrapper.fileSystemManager != null) {
      fileSystemManagerWrapper.fileSystemManager.close();
    }
  }

  /**
   * Each call creates and initialises a new manager that the caller must close: providers come
   * from /providers.xml on the classpath, and the FTP options set passive mode, server-root paths,
   * a 10000 ms data timeout and a static authenticator with no domain. Configuration and class
   * loader are set before init, which comes last. Any failure is logged and rethrown as an
   * IOException holding only the message.
   */
  public static FileSystemManagerWrapper loadFtpManager(final String username, final String password) throws IOException {
    final FileSystemManagerWrapper fileSystemManagerWrapper = new FileSystemManagerWrapper();

    try {
      final StaticUserAuthenticator auth = new StaticUserAuthenticator(null, username, password);

      fileSystemManagerWrapper.fileSystemManager = new StandardFileSystemManager();
      fileSystemManagerWrapper.fileSystemManager.setConfiguration(fileSystemManagerWrapper.getClass().getResource("/providers.xml"));
      fileSystemManagerWrapper.fileSystemManager.setClassLoader(fileSystemManagerWrapper.fileSystemManager.getClass().getClassLoader());

      fileSystemManagerWrapper.fileSystemOptions = new FileSystemOptions();
      FtpFileSystemConfigBuilder.getInstance().setPassiveMode(fileSystemManagerWrapper.fileSystemOptions, true);
      // With userDirIsRoot false, the path in a URL is taken from the server root rather than from
      // the login directory.
      FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(fileSystemManagerWrapper.fileSystemOptions, false);
      FtpFileSystemConfigBuilder.getInstance().setDataTimeout(fileSystemManagerWrapper.fileSystemOptions, 10000);

      DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(fileSystemManagerWrapper.fileSystemOptions, auth);
      fileSystemManagerWrapper.fileSystemManager.init();

      return fileSystemManagerWrapper;
    } catch (Exception e) {
      LOG.error(e.toString());
      throw new IOException("Error loading 'manager':" + e.getMessage());
    }
  }

  public FtpFileObject resolveFileFtp(String ftpUrl, final FileSystemManagerWrapper fileSystemManagerWrapper) throws IOException {
    try {
      // The cast expects the manager to return an FTP file object for this URL; any other type
      // throws a ClassCastException that the catch turns into an IOException.
      final FtpFileObject remoteFile = (FtpFileObject) fileSystemManagerWrapper.fileSystemManager.resolveFile(ftpUrl, fileSystemManagerWrapper.fileSystemOptions);
      if (remoteFile.getType() == FileType.FOLDER) ftpUrl = ftpUrl + "/";
      if (!remoteFile.exists() || !ftpUrl.endsWith("/")) {
        throw new IOException("Root path '" + remoteFile.getName().getPath() + "' doesn't exist or is not a directory.");
      }
      return remoteFile;
    } catch (Exception e) {
      LOG.error(e.toString());
      throw new IOException("Error getting remote file: " + e.getMessage());
    }
  }

  /**
   * Snapshot of one remote entry, with its metadata copied into the FSObject fields at
   * construction time.
   */
  protected static final class FtpObject extends FSObject {
    FtpFileObject remoteFile;
    FtpFS ftpFS;
    FileSystemManagerWrapper fileSystemManagerWrapper;

    public FtpObject(final FtpFileObject file, final FtpFS ftpFS, final FileSystemManagerWrapper fileSystemManagerWrapper) throws Exception {
      this.ftpFS = ftpFS;
      this.fileSystemManagerWrapper = fileSystemManagerWrapper;
      this.remoteFile = file;
      // getFileInfo reads remoteFile, so it must run after that field is assigned.
      final FTPFile fileInfo = getFileInfo();

      this.group = fileInfo.getGroup();
      this.owner = fileInfo.getUser();

      if (fileInfo.getRawListing() != null) {
        // Keeps the first space-separated token of the raw listing line, the permission string in
        // Unix-style listings; without a raw listing a full-permission placeholder is used.
        this.acls = new String[]{fileInfo.getRawListing().split(" ")[0]};
      } else {
        this.acls = new String[]{"drwxrwxrwx"};
      }

      this.name = file.getName().getBaseName();
      if (remoteFile.getType() == FileType.FOLDER) {
        this.directory = true;
      } else {
        this.directory = false;
        // Only files get a size; folders keep the inherited default.
        this.size = file.getContent().getSize();
      }

      this.lastModified = file.getContent().getLastModifiedTime();
      // Folder URIs are given a trailing "/" so that getChildren can pass them back to
      // resolveFileFtp, which accepts only directory URLs.
      this.uri = remoteFile.getURL().toURI().toString();
      if (directory && !uri.endsWith("/"))
        uri = uri + "/";
    }

    /**
     * Calls FtpFileObject's non-public getInfo(true) to refresh the listing, then reads its
     * private fileInfo field. Both are looked up with getDeclaredMethod and getDeclaredField on
     * the runtime class, which only finds members declared by that exact class, so any lookup
     * failure throws.
     */
    public FTPFile getFileInfo() throws Exception {
      final Method method = remoteFile.getClass().getDeclaredMethod("getInfo", boolean.class);
      method.setAccessible(true);
      method.invoke(remoteFile, true);
      final Field field = remoteFile.getClass().getDeclaredField("fileInfo");
      field.setAccessible(true);
      FTPFile fileInfo = (FTPFile) field.get(remoteFile);
      return fileInfo;
    }

    /**
     * Returns null for files. The folder is re-resolved from its URI to get a fresh object, and
     * each child is wrapped with the same FtpFS and manager; a child whose metadata cannot be read
     * is logged and skipped, so one bad entry does not fail the whole listing.
     */
    public Iterable<FSObject> getChildren() throws IOException {
      if (!directory) {
        return null;
      }
      try {
        final ArrayList<FSObject> listFso = new ArrayList<FSObject>();
        final FileObject remoteFile = ftpFS.resolveFileFtp(uri, fileSystemManagerWrapper);
        for (FileObject fileObject : remoteFile.getChildren()) {
          final FtpFileObject sftpFile = (FtpFileObject) fileObject;
          try {
            final FtpObject sftpObject = new FtpObject(sftpFile, ftpFS, fileSystemManagerWrapper);
            listFso.add(sftpObject);
          } catch (Exception e) {
            LOG.warn("", e);
          }
        }
        return listFso;
      } catch (Exception e) {
        throw new IOException("Error listing dir", e);
      }
    }

    /**
     * Returns null for directories; the whole file is read into memory by toBufferedInputStream
     * before the stream is returned.
     */
    public InputStream open() throws IOException {
      if (directory) {
        return null;
      }
      try {
        return IOUtils.toBufferedInputStream(remoteFile.getContent().getInputStream());
      } catch (Exception e) {
        throw new IOException("Error opening ftp stream", e);
      }
    }

    /**
     * Closes only this file object; the shared manager is left for FtpFS.close, and a close
     * failure is only logged.
     */
    @Override
    public void dispose() {
      if (remoteFile != null) {
        try {
          remoteFile.close();
        } catch (FileSystemException e) {
          LOG.error(e.toString());
        }
      }
    }
  }
}
