/*
 * Builds a Commons VFS manager set up for SFTP with password login and strict host key checking,
 * and wraps remote files as FSObject entries carrying name, size, numeric owner and group,
 * permission string, modification time and URI. loadManager must run first. Its wrapper, holding
 * the manager and options, is passed to resolveFileSftp and kept by every SftpObject, so child
 * listings reuse the same manager. Listing a directory resolves its URI again, wraps each child
 * and skips children whose attributes cannot be read.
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

/**
 * <p>Fetches metadata and contents of remote files over SFTP.</p>
 */
public class SftpFS {

  private static final Logger LOG = LoggerFactory.getLogger(SftpFS.class);

  /**
   * <p>Loads a new {@link org.apache.commons.vfs2.impl.StandardFileSystemManager}
   * instance for each call.</p>
   *
   * @param username the username as String.
   * @param password the password as String.
   * @return a new manager instance with an associated fileSystemOptions
   * @throws IOException in case the instance of StandardFileSystemManager could not be created
   */
  public static FileSystemManagerWrapper loadManager(String username, String password)
      throws IOException {

    // Any failure while building or initialising the manager is logged and rethrown as an
    // IOException that carries only the original message.
    FileSystemManagerWrapper fileSystemManagerWrapper = new FileSystemManagerWrapper();
    try {

      fileSystemManagerWrapper.fileSystemManager = new StandardFileSystemManager();
      fileSystemManagerWrapper.fileSystemManager.setConfiguration(fileSystemManagerWrapper.getClass().getResource("/providers.xml"));
      fileSystemManagerWrapper.fileSystemManager.setClassLoader(fileSystemManagerWrapper.fileSystemManager.getClass().getClassLoader());

      // Create file system options; the server must be known by its host key (known_hosts in
      // ~/.ssh, or in the folder that the property vfs.sftp.sshdir names)
      fileSystemManagerWrapper.fileSystemOptions = new FileSystemOptions();
      CustomSftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(fileSystemManagerWrapper.fileSystemOptions, "yes");
      CustomSftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(fileSystemManagerWrapper.fileSystemOptions, false);
      CustomSftpFileSystemConfigBuilder.getInstance().setTimeout(fileSystemManagerWrapper.fileSystemOptions, 10000);
      // Unlike the settings above, user and password are not stored in fileSystemOptions but set
      // on the builder instance that getInstance returns.
      CustomSftpFileSystemConfigBuilder.getInstance().setUser(username);
      CustomSftpFileSystemConfigBuilder.getInstance().setPassword(password);
      // init runs last, after the configuration URL and class loader are set.
      fileSystemManagerWrapper.fileSystemManager.init();

    } catch (Exception e) {
      LOG.error(e.toString());
      throw new IOException("Error loading 'manager':" + e.getMessage());
    }
    return fileSystemManagerWrapper;
  }

  public CustomSftpFileObject resolveFileSftp(String sftpUrl, FileSystemManagerWrapper fileSystemManagerWrapper) throws IOException {
    CustomSftpFileObject remoteFile = null;

    try {
      remoteFile = (CustomSftpFileObject)fileSystemManagerWrapper.fileSystemManager.resolveFile(sftpUrl, fileSystemManagerWrapper.fileSystemOptions);
      if (remoteFile.getType() == FileType.FOLDER) {
        sftpUrl += "/";
      }
      if (!remoteFile.exists() || !sftpUrl.endsWith("/")) {
        throw new IOException("Root path '" + remoteFile.getName().getPath() + "' doesn't exist or is not a directory.");
      }
    } catch (Exception e) {
      LOG.error(e.toString());
      throw new IOException("Error getting remote file: " + e.getMessage());
    }
    return remoteFile;
  }

  protected static final class SftpObject extends FSObject {
    CustomSftpFileObject remoteFile;
    SftpFS customSftp;
    FileSystemManagerWrapper fileSystemManagerWrapper;

    public SftpObject(CustomSftpFileObject file, SftpFS customSftp, FileSystemManagerWrapper fileSystemManagerWrapper) throws Exception {
      this.customSftp = customSftp;
      this.fileSystemManagerWrapper = fileSystemManagerWrapper;
      this.remoteFile = file;

      // Attributes, content size and modification time are all read eagerly here, so a child that
      // fails any of these reads never becomes an SftpObject.
      SftpATTRS attrs = remoteFile.getAttrs();
      // The permission string is the only ACL entry, and owner and group hold numeric ids, not
      // names.
      acls = new String[]{attrs.getPermissionsString()};
      owner = String.valueOf(attrs.getUId());

      this.name = file.getName().getBaseName();
      if (remoteFile.getType() == FileType.FOLDER) {
        directory = true;
      } else {
        directory = false;
        // Size is set only for files; for directories the field keeps its inherited value.
        size = file.getContent().getSize();
      }

      group = String.valueOf(attrs.getGId());
      lastModified = file.getContent().getLastModifiedTime();

      this.uri = remoteFile.getURL().toURI().toString();
      // The trailing slash lets getChildren pass this URI back to resolveFileSftp, which rejects
      // folder URLs without one.
      if (directory && !this.uri.endsWith("/")) {
        this.uri += "/";
      }
    }

    @Override
    public Iterable<FSObject> getChildren() throws IOException {
      // Files return null, not an empty list.
      if (!directory) {
        return null;
      }

      try {
        //Resolving files one by one
        ArrayList<FSObject> listFso = new ArrayList<FSObject>();

        FileObject remoteFile = customSftp.resolveFileSftp(this.uri, fileSystemManagerWrapper);

        for (FileObject fileObject : remoteFile.getChildren()) {
          CustomSftpFileObject sftpFile = (CustomSftpFileObject) fileObject;

          // A child that cannot be wrapped is printed and skipped, so one unreadable entry does
          // not abort the whole listing.
          try {
            SftpObject sftpObject = new SftpObject(sftpFile, customSftp, fileSystemManagerWrapper);
            listFso.add(sftpObject);
          } catch (Exception ex) {
            //IGNORE
            ex.printStackTrace();
          }
        }
        return listFso;
      } catch (Exception e) {
        throw new IOException("Error listing dir", e);
      }
    }

    @Override
    public InputStream open() throws IOException {
      if (directory) {
        return null;
      }
      try {
        // toBufferedInputStream reads the whole remote content into memory before returning, so
        // file size bounds memory use.
        return IOUtils.toBufferedInputStream(remoteFile.getContent().getInputStream());
      } catch (Exception e) {
        throw new IOException("Error opening stream", e);
      }
    }

    @Override
    public void dispose() {
      // Close failures are only logged, so dispose never throws.
      if(remoteFile != null){
        try {
          remoteFile.close();
        } catch (FileSystemException e) {
          LOG.error(e.toString());
        }
      }
    }
  }
}
