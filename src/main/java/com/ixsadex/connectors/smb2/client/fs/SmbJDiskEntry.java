/*
 * Common view of a file or folder on an SMB server: its path, metadata, directory flag, content
 * stream and child listing, most of which may fail with the client's own exception type.
 */
package com.ixsadex.connectors.smb2.client.fs;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.ixsadex.connectors.smb2.client.SmbJClient;

import java.io.InputStream;
import java.util.List;

public interface SmbJDiskEntry {
    String getAbsolutePath();

    SmbJMetadata metadata() throws SmbJClient.SmbJException;

    boolean isDirectory() throws SmbJClient.SmbJException;

    InputStream getInputStream() throws SmbJClient.SmbJException;

    String[] listFiles() throws SmbJClient.SmbJException;

    List<FileIdBothDirectoryInformation> listFileIdBothDirectoryInformation();
}
