package org.apache.commons.vfs2.provider.sftp;

import com.jcraft.jsch.SftpATTRS;

import java.lang.reflect.Field;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractFileName;

/**
 * An SFTP file that shows its SFTP attributes (permissions, owner and group ids).
 */
public class CustomSftpFileObject extends SftpFileObject {

  protected CustomSftpFileObject(AbstractFileName name, SftpFileSystem fileSystem) throws FileSystemException {
    super(name, fileSystem);
  }

  /**
   * The attributes that the server gave for the file when it was last looked up.
   */
  public SftpATTRS getAttrs() throws FileSystemException {
    // Looks the file up first, so the attrs field read below is filled.
    getType();
    try {
      // Read by reflection. If SftpFileObject has no field of this name, the NoSuchFieldException
      // is rethrown as a FileSystemException.
      Field attrs = SftpFileObject.class.getDeclaredField("attrs");
      attrs.setAccessible(true);
      return (SftpATTRS) attrs.get(this);
    } catch (ReflectiveOperationException e) {
      throw new FileSystemException(e);
    }
  }
}
