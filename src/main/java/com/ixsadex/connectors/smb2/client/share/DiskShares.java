/*
 * Static helpers that turn an SMB disk share plus an SmbJURL into share metadata, SmbJFile and
 * SmbJFolder objects, input streams, existence checks and a root listing of share names. Files and
 * directories are opened for reading only, with FILE_OPEN so nothing is created, and with
 * read-only sharing. createFile and createFolder read their information and close the handle,
 * while getInputStream leaves the handle open inside the stream it returns. The share ACLs in the
 * metadata that createFile and createFolder receive are copied onto each result. The root listing
 * goes through the server service RPC rather than the share.
 */
package com.ixsadex.connectors.smb2.client.share;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.SecurityDescriptor;
import com.hierynomus.msdtyp.SecurityInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.ixsadex.connectors.smb2.client.SmbJClient;
import com.ixsadex.connectors.smb2.client.SmbJURL;
import com.ixsadex.connectors.smb2.client.fs.SmbJFile;
import com.ixsadex.connectors.smb2.client.fs.SmbJFolder;
import com.ixsadex.connectors.smb2.client.fs.SmbJInputStream;
import com.ixsadex.connectors.smb2.client.fs.SmbJMetadata;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for {@link DiskShare}
 */
public class DiskShares {
  private static final Logger logger = LoggerFactory.getLogger(DiskShares.class);

  /**
   * Get the share security information
   */
  public static SmbJMetadata shareInfo(SmbJURL shareUrl, DiskShare share) throws SmbJClient.SmbJException {
    try {
      // Only the DACL is requested, and this one descriptor fills both the file-system ACL and the
      // share ACL slots of the share metadata.
      SecurityDescriptor shareSecurityDescriptor = share.getSecurityInfo("", EnumSet.of(SecurityInformation.DACL_SECURITY_INFORMATION));
      return SmbJMetadata
        .builder(shareUrl.getFullShare())
        .withFileAllInformation(share.getFileInformation(""))
        .withFileSystemACLs(shareSecurityDescriptor)
        .withShareACLs(shareSecurityDescriptor)
        .build();
    } catch (SMBApiException e) {
      // Only SMBApiException is wrapped; other runtime failures from the share propagate
      // unchanged.
      throw new SmbJClient.SmbJException(String.format("Can't get share info of '%s'", shareUrl), e);
    }
  }

  /**
   * Get a file metadata from a smb share
   */
  public static SmbJFile createFile(SmbJURL file, SmbJMetadata metadata, DiskShare share, SmbJClient client) {
    logger.debug(String.format("Getting file metadata of '%s'", file));
    // Because openFile runs inside the resource clause, an SMBApiException from opening the file
    // is also caught below, and the handle is closed once the metadata has been read.
    try (File _file = openFile(file, share)) {
      // The server-reported name may point to another share; if so, the SmbJFile carries that
      // resolved URL next to the requested one.
      SmbJURL fileOnCorrectShare =  onSameShare(file,_file.getFileName());
      // Metadata is keyed by the requested URL. Files request DACL, owner and group, whereas
      // createFolder asks only for the DACL.
      return new SmbJFile(file, fileOnCorrectShare,
        SmbJMetadata.builder(file)
          .withFileAllInformation(_file.getFileInformation())
          .withFileSystemACLs(_file.getSecurityInformation(EnumSet.of(
              SecurityInformation.DACL_SECURITY_INFORMATION,
              SecurityInformation.OWNER_SECURITY_INFORMATION,
              SecurityInformation.GROUP_SECURITY_INFORMATION
          )))
          .withShareACLs(metadata.getShareACLs())
          .build(), client
      );
    } catch (SMBApiException e) {
      throw new SmbJClient.SmbJException(String.format("Can't get file metadata of %s", file), e);
    }
  }

  /**
   * Open a smb file
   */
  private static File openFile(SmbJURL file, DiskShare share) throws SmbJClient.SmbJException {
    logger.debug(String.format("Opening file '%s'", file));
    // GENERIC_READ with FILE_SHARE_READ lets other readers open the file at the same time.
    // FILE_OPEN makes the call fail, rather than create the file, when the path does not exist.
    return share.openFile(file.getPath(),
      EnumSet.of(AccessMask.GENERIC_READ),
      null,
      EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
      SMB2CreateDisposition.FILE_OPEN,
      null
    );
  }

  /**
   * Returns the original URL when the server name parses to a URL on the same share or cannot be
   * parsed at all; a parsed URL on a different share replaces it.
   */
  private static SmbJURL onSameShare(SmbJURL oldPath,String fileName){
    try {
      SmbJURL newShare =  SmbJURL.parse(fileName);
      if(newShare.onSameShare(oldPath)){
        return oldPath;
      }else {
        logger.debug("File '{}' not on the same share of '{}'", oldPath, newShare);
        return newShare;
      }
    } catch (MalformedURLException e) {
      // A name that is not a valid URL is only logged, and the caller keeps working with the URL
      // it asked for.
      logger.warn("Can't parse url '{}'",fileName);
      return oldPath;
    }
  }

  /**
   * Get an {@link InputStream} of a given {@link SmbJFile} or {@link SmbJURL}
   */
  public static InputStream getInputStream(SmbJURL file, DiskShare share) throws SmbJClient.SmbJException {
    logger.debug(String.format("Opening file '%s'", file));
    try {
      // The handle is not closed here, because the returned SmbJInputStream reads from it; the
      // handle and its stream are both passed to that wrapper.
      File _file = openFile(file, share);
      return new SmbJInputStream(_file, _file.getInputStream(), file);
    } catch (SMBApiException e) {
      throw new SmbJClient.SmbJException(String.format("Can't open file [%s]", file), e);
    }
  }

  /**
   * Check if a file or folder path exists
   */
  public static boolean exists(SmbJURL path, DiskShare share) {
    // The file check runs first, so a path that is a file costs one query; a folder or a missing
    // path costs two.
    if (share.fileExists(path.getPath())) {
      logger.debug(String.format("The path '%s' is a File", path));
      return true;
    }
    if (share.folderExists(path.getPath())) {
      logger.debug(String.format("The path '%s' is a Folder", path));
      return true;
    }
    logger.debug(String.format("The path '%s' does not exists", path));
    return false;
  }

  /**
   * The root folder gets empty metadata, and its children are the share names from listRootFiles
   * rather than directory entries.
   */
  public static SmbJFolder createRoot(SmbJURL path, Session session) {
    return new SmbJFolder(path, SmbJMetadata.builder(path).build(), listRootFiles(path, session));
  }

  private static List<NetShareInfo0> listRootFiles(SmbJURL rootUrl, Session session) throws SmbJClient.SmbJException {
    logger.debug(String.format("listing files of root folder '%s'", rootUrl));
    try {
      // Opens an SRVSVC RPC transport over the existing session; getShares0 returns level-0 share
      // entries, which hold just the names used here.
      RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
      ServerService serverService = new ServerService(transport);
      List<NetShareInfo0> shares = serverService.getShares0();
      // Names ending in "$", such as C$ or IPC$, mark hidden administrative shares on Windows, so
      // they are dropped from the listing.
      return shares.stream().filter(s -> !s.getNetName().endsWith("$")).collect(Collectors.toList());
    } catch (SMBApiException | IOException e) {
      throw new SmbJClient.SmbJException(String.format("Can't list files from root [%s]", rootUrl), e);
    }
  }

  /**
   * Get a folder metadata from a smb share
   */
  public static SmbJFolder createFolder(SmbJURL folder, SmbJMetadata metadata, DiskShare share) throws SmbJClient.SmbJException {
    logger.debug(String.format("Getting folder metadata of '%s'", folder));
    // As in createFile, open failures are caught below, and the directory handle is closed after
    // listing.
    try (Directory _folder = openDirectory(folder, share)) {
      SmbJURL folderOnCorrectShare =  onSameShare(folder,_folder.getFileName());
      // The folder object is built from the resolved URL, which is also passed as the last
      // argument. The metadata, though, is keyed by the requested URL and holds only the DACL.
      return new SmbJFolder(
        folderOnCorrectShare,
        SmbJMetadata.builder(folder)
          .withFileAllInformation(_folder.getFileInformation())
          .withFileSystemACLs(_folder.getSecurityInformation(EnumSet.of(SecurityInformation.DACL_SECURITY_INFORMATION)))
          .withShareACLs(metadata.getShareACLs())
          .build(),
        _folder.list()
          .stream()
          .filter(it -> !it.getFileName().equals(".") && !it.getFileName().equals(".."))
          // Note: directory files are sorted by size, largest first
          .sorted((f1, f2) -> Long.compare(f2.getAllocationSize(), f1.getAllocationSize()))
          .collect(Collectors.toList()),folderOnCorrectShare);
    } catch (SMBApiException e) {
      // Listing errors surface as SMBApiException, so they are reported with the same message as
      // metadata errors.
      throw new SmbJClient.SmbJException(String.format("Can't get folder metadata of %s", folder), e);
    }
  }

  /**
   * Open an smb directory
   */
  private static Directory openDirectory(SmbJURL folder, DiskShare share) throws SmbJClient.SmbJException {
    logger.debug(String.format("Opening directory '%s'", folder));
    // Same read-only, shared-read, open-existing settings as openFile, but the path must name a
    // directory.
    return share.openDirectory(folder.getPath(),
      EnumSet.of(AccessMask.GENERIC_READ),
      null,
      EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
      SMB2CreateDisposition.FILE_OPEN,
      null
    );
  }
}
