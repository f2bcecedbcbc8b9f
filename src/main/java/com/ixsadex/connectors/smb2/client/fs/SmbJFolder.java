/*
 * Represents a directory whose child paths are computed once at construction, from either a
 * directory listing or a list of shares under a server root. Only one of the two source lists is
 * kept and the other is null. Reading content always fails with an exception.
 */
package com.ixsadex.connectors.smb2.client.fs;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.ixsadex.connectors.smb2.client.SmbJClient;
import com.ixsadex.connectors.smb2.client.SmbJURL;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;

import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbJFolder implements SmbJDiskEntry {
    private static final Logger logger = LoggerFactory.getLogger(SmbJFolder.class);

    private final SmbJURL folder;
    private final SmbJMetadata metadata;
    private final List<FileIdBothDirectoryInformation> listFiles;
    private final List<NetShareInfo0> listNetShareInfo;
    /**
     * Full child URLs, built eagerly and returned as the same array instance on every listFiles
     * call.
     */
    private final String[] listAbsoluteFiles;

    public SmbJFolder(SmbJURL folder, SmbJMetadata metadata, List<FileIdBothDirectoryInformation> listFiles, SmbJURL folderOnCorrectShare) {
        this.folder = folder;
        this.metadata = metadata;
        this.listFiles = listFiles;
        this.listNetShareInfo = null;
        // Children are joined to folderOnCorrectShare rather than folder, so a URL ending in /dir
        // with entry a.txt yields one ending in /dir/a.txt.
        listAbsoluteFiles = listFiles.stream().map(it -> folderOnCorrectShare.getUrl() + "/" + it.getFileName()).toArray(String[]::new);
    }

    public SmbJFolder(SmbJURL rootUrl, SmbJMetadata metadata, List<NetShareInfo0> netShareInfo0s) {
        this.folder = rootUrl;
        this.metadata = metadata;
        this.listNetShareInfo = netShareInfo0s;
        this.listFiles = null;
        // Each share name becomes a child of the root URL, so share "docs" under root URL R gives
        // R + "/docs".
        listAbsoluteFiles = listNetShareInfo
                .stream()
                .map(NetShareInfo::getNetName)
                .map(l -> rootUrl.getUrl() + "/" + l)
                .toArray(String[]::new);
    }

    @Override
    public String getAbsolutePath() {
        return folder.getUrl();
    }

    @Override
    public SmbJMetadata metadata() throws SmbJClient.SmbJException {
        return metadata;
    }

    @Override
    public boolean isDirectory() throws SmbJClient.SmbJException {
        return true;
    }

    @Override
    public InputStream getInputStream() throws SmbJClient.SmbJException {
        throw new SmbJClient.SmbJException("Not a file");
    }

    @Override
    public String[] listFiles() throws SmbJClient.SmbJException {
        return listAbsoluteFiles;
    }

    @Override
    public List<FileIdBothDirectoryInformation> listFileIdBothDirectoryInformation() {
        // Null when the folder was built from share information.
        return listFiles;
    }
}
