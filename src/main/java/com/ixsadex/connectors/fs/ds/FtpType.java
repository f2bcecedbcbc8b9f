/*
 * Defines the FTP/SFTP data source type: it supplies the schema built from FtpConfig, adjusts a
 * data source during validation, checks that its URL can be reached, and creates the FtpFS used
 * for crawling. validate forces a single thread and fills missing credentials from the ftp
 * defaults group before the inherited validation runs. canHandleInput and suggestDSConfig let the
 * suggester turn raw input into a prefilled data source.
 */
package com.ixsadex.connectors.fs.ds;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.fs.FS;
import com.ixsadex.connectors.fs.ds.config.FtpConfig;
import com.ixsadex.connectors.fs.ftp.FileSystemManagerWrapper;
import com.ixsadex.connectors.fs.ftp.FtpFS;
import com.ixsadex.connectors.fs.ftp.SftpFS;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;

import java.util.List;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.ftp.FtpFileObject;
import org.apache.commons.vfs2.provider.sftp.CustomSftpFileObject;

public class FtpType extends FSType {

  public FtpType(){
    super(
        "Filesystem",
        "A crawler for FTP sites using either simple FTP or SFTP.",
        "FTP");
  }

  @Override
  protected void addConnectorSpecificSchema() {
  }

  @Override
  public List<ValidationError> validate(DataSource ds) {
    // Any configured thread count is overwritten with 1 before the base validation sees the data
    // source.
    ds.setProperty("max_threads", 1);

    final String user = (String)ds.getProperty("username");
    // A null, empty or whitespace-only username triggers the defaults, and both fields are
    // replaced together, so a password given without a username is overwritten too.
    if (user == null || user.trim().length() == 0) {
      ds.setProperty("username", Defaults.INSTANCE.getString(Defaults.Group.ftp, "username"));
      ds.setProperty("password", Defaults.INSTANCE.getString(Defaults.Group.ftp, "password"));
    }

    final List<ValidationError> errors = super.validate(ds);

    return errors;
  }

  @Override
  public String getFSPrefix() {
    return "ftp://";
  }

  @Override
  public FS createFS(DataSource ds) throws Exception {
    return new FtpFS(ds);
  }

  /**
   * Builds a temporary manager and resolves the URL the same way a crawl would; any failure,
   * including a root that is not an existing directory, is added as a value.not.allowed error on
   * properties.url instead of being thrown. A URL starting with "sftp" goes through SftpFS; every
   * other URL takes the FTP branch.
   */
  @Override
  protected void reachabilityCheck(DataSource ds, String url, List<ValidationError> errors) {
    final String user = (String)ds.getProperty("username");
    final String pass = (String)ds.getProperty("password");
    FileSystemManagerWrapper fileSystemManagerWrapper = null;
    CustomSftpFileObject customSftpFileObject = null;
    FtpFileObject ftpFileObject = null;

    try {
      if (url.startsWith("sftp")) {
        final SftpFS sftp = new SftpFS();
        fileSystemManagerWrapper = sftp.loadManager(user, pass);
        customSftpFileObject = sftp.resolveFileSftp(url, fileSystemManagerWrapper);
      } else {
        // The null data source is enough here because the manager and resolve calls take the
        // credentials and URL as arguments.
        final FtpFS ftp = new FtpFS(null);
        fileSystemManagerWrapper = ftp.loadFtpManager(user, pass);
        ftpFileObject = ftp.resolveFileFtp(url, fileSystemManagerWrapper);
      }

    } catch (Throwable t) {
      errors.add(new ValidationError("properties.url", url, "value.not.allowed", t));
    } finally {
      // Whichever file object was resolved is closed first; a close failure is reported as another
      // URL error, and the manager below is still closed because that exception is caught before
      // reaching it.
      try {
        if (customSftpFileObject != null) {
          customSftpFileObject.close();
        }
        if (ftpFileObject != null) {
          ftpFileObject.close();
        }
      } catch (FileSystemException e) {
        errors.add(new ValidationError("properties.url", url, "value.not.allowed", e));
      }

      if (fileSystemManagerWrapper != null && fileSystemManagerWrapper.fileSystemManager != null) {
        fileSystemManagerWrapper.fileSystemManager.close();
      }
    }
  }

  @Override
  public ObjectType getSchema() {
    // The schema is derived from the annotations on FtpConfig, so property changes belong in that
    // class.
    return SchemaGenerator.processObject(FtpConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.FTP.test(input);
  }

  @Override
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    final DataSource dataSource = new DataSource(dataSourceType, "lucid.ftp", getSchema());
    dataSource.setProperty("url", input);
    return dataSource;
  }
}
