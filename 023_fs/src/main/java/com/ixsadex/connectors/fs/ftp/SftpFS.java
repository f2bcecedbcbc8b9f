/*
 * Connects to SFTP servers through Commons VFS and exposes remote entries as FSObject nodes.
 * loadManager builds and initialises a manager and options bundle, and every later call reuses it.
 * resolveFileSftp resolves a URL against that bundle and accepts only directories. SftpObject
 * captures one entry's attributes when it is built. Its getChildren re-resolves its own URI to
 * list entries, and open reads a file's content.
 */
package com.ixsadex.connectors.fs.ftp;

import com.jcraft.jsch.SftpATTRS;
import com.ixsadex.connectors.fs.FSObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.sftp.CustomSftpFileObject;
import org.apache.commons.vfs2.provider.sftp.CustomSftpFileSystemConfigBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpFS {
  private static final Logger LOG = LoggerFactory.getLogger(SftpFS.class);

  /**
   * Configures the manager from the classpath resource /providers.xml and sets the SFTP options,
   * then calls init() last so the manager starts with that configuration. Any failure is logged
   * and rethrown as an IOException carrying the original message.
   */
  public static FileSystemManagerWrapper loadManager(final String username, final String password) throws IOException {
    final FileSystemManagerWrapper fileSystemManagerWrapper = new FileSystemManagerWrapper();

    try {
      fileSystemManagerWrapper.fileSystemManager = new StandardFileSystemManager();
      fileSystemManagerWrapper.fileSystemManager.setConfiguration(fileSystemManagerWrapper.getClass().getResource("/providers.xml"));
      fileSystemManagerWrapper.fileSystemManager.setClassLoader(fileSystemManagerWrapper.fileSystemManager.getClass().getClassLoader());

      fileSystemManagerWrapper.fileSystemOptions = new FileSystemOptions();
      // Timeout is 10000, handed to the builder's timeout setting. Host keys are checked strictly.
      CustomSftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(fileSystemManagerWrapper.fileSystemOptions, "yes");
      CustomSftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(fileSystemManagerWrapper.fileSystemOptions, false);
      CustomSftpFileSystemConfigBuilder.getInstance().setTimeout(fileSystemManagerWrapper.fileSystemOptions, 10000);

      // User and password go on the builder singleton, not on fileSystemOptions, so every wrapper
      // created by this method shares the most recently set credentials.
      CustomSftpFileSystemConfigBuilder.getInstance().setUser(username);
      CustomSftpFileSystemConfigBuilder.getInstance().setPassword(password);

      fileSystemManagerWrapper.fileSystemManager.init();

      return fileSystemManagerWrapper;
    } catch (Exception e) {
      LOG.error(e.toString());
      throw new IOException("Error loading 'manager':" + e.getMessage());
    }
  }

  /**
   * Acts as a directory check. A URL passes when the entry exists and is a folder, or when the
   * caller's URL already ends in "/". An existing plain file named without a trailing slash is
   * rejected.
   */
  public CustomSftpFileObject resolveFileSftp(String sftpUrl, final FileSystemManagerWrapper fileSystemManagerWrapper) throws IOException {
    try {
      final CustomSftpFileObject remoteFile = (CustomSftpFileObject) fileSystemManagerWrapper.fileSystemManager.resolveFile(sftpUrl, fileSystemManagerWrapper.fileSystemOptions);
      if (remoteFile.getType() == FileType.FOLDER) sftpUrl = sftpUrl + "/";
      if (!remoteFile.exists() || !sftpUrl.endsWith("/")) {
        // Raised inside the try, so the catch below wraps it again under the "Error getting remote
        // file" message.
        throw new IOException("Root path '" + remoteFile.getName().getPath() + "' doesn't exist or is not a directory.");
      }
      return remoteFile;
    } catch (Exception e) {
      LOG.error(e.toString());
      throw new IOException("Error getting remote file: " + e.getMessage());
    }
  }

  protected static final class SftpObject extends FSObject {
    CustomSftpFileObject remoteFile;
    SftpFS customSftp;
    FileSystemManagerWrapper fileSystemManagerWrapper;

    /**
     * Reads the SFTP attributes once and copies them into fields. Later calls return these values
     * and do not query the server again.
     */
    public SftpObject(final CustomSftpFileObject file, final SftpFS customSftp, final FileSystemManagerWrapper fileSystemManagerWrapper) throws Exception {
      this.customSftp = customSftp;
      this.fileSystemManagerWrapper = fileSystemManagerWrapper;
      this.remoteFile = file;
      final SftpATTRS attrs = remoteFile.getAttrs();
      // ACLs hold a single entry, the permissions string.
      this.acls = new String[]{attrs.getPermissionsString()};
      // Owner and group are the numeric UID and GID as text, not names.
      this.owner = String.valueOf(attrs.getUId());

      this.name = file.getName().getBaseName();
      if (remoteFile.getType() == FileType.FOLDER) {
        this.directory = true;
      } else {
        this.directory = false;
        // Size is only set for files and is left at its default for directories.
        this.size = file.getContent().getSize();
      }

      this.group = String.valueOf(attrs.getGId());
      this.lastModified = file.getContent().getLastModifiedTime();
      this.uri = remoteFile.getURL().toURI().toString();
      // Directory URIs always end in "/", which keeps them in the form that resolveFileSftp
      // accepts.
      if (directory && !uri.endsWith("/"))
        uri = uri + "/";
    }

    /**
     * Returns null for files. For directories it lists the entries found by a fresh resolve.
     */
    public Iterable<FSObject> getChildren() throws IOException {
      if (!directory) {
        return null;
      }
      try {
        final ArrayList<FSObject> listFso = new ArrayList<FSObject>();
        final FileObject remoteFile = customSftp.resolveFileSftp(uri, fileSystemManagerWrapper);
        for (FileObject fileObject : remoteFile.getChildren()) {
          final CustomSftpFileObject sftpFile = (CustomSftpFileObject) fileObject;
          try {
            final SftpObject sftpObject = new SftpObject(sftpFile, customSftp, fileSystemManagerWrapper);
            listFso.add(sftpObject);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        return listFso;
      } catch (Exception e) {
        throw new IOException("Error listing dir", e);
      }
    }

    public InputStream open() throws IOException {
      if (directory) {
        return null;
      }

      try {
        // IOUtils.toBufferedInputStream reads the whole remote file into memory before returning,
        // so memory use grows with file size.
        return IOUtils.toBufferedInputStream(remoteFile.getContent().getInputStream());
      } catch (Exception e) {
        throw new IOException("Error opening stream", e);
      }
    }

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
