/*
 * Represents a plain file whose path and metadata are fixed at construction. Content is fetched
 * through the client only when a stream is requested, and the listing methods report no children.
 */
package com.ixsadex.connectors.smb2.client.fs;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.ixsadex.connectors.smb2.client.SmbJClient;
import com.ixsadex.connectors.smb2.client.SmbJURL;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbJFile implements SmbJDiskEntry {
    private static final Logger logger = LoggerFactory.getLogger(SmbJFile.class);

    private final SmbJURL absolutePath;
    /**
     * The same file as addressed on its share; it is used only to open the content stream, while
     * absolutePath is what callers see.
     */
    private final SmbJURL sharePath;
    private final SmbJMetadata metadata;
    private final SmbJClient client;

    public SmbJFile(SmbJURL absolutePath, SmbJURL sharePath, SmbJMetadata metadata, SmbJClient client) {
        this.absolutePath = absolutePath;
        this.sharePath = sharePath;
        this.metadata = metadata;
        this.client = client;
    }

    @Override
    public String getAbsolutePath() {
        return absolutePath.getUrl();
    }

    @Override
    public SmbJMetadata metadata() throws SmbJClient.SmbJException {
        return metadata;
    }

    @Override
    public boolean isDirectory() throws SmbJClient.SmbJException {
        return false;
    }

    @Override
    public InputStream getInputStream() throws SmbJClient.SmbJException {
        // Hands sharePath and the client's getSmbJInputStream to applyOnShare, so nothing is read
        // from the server until this method runs.
        return client.applyOnShare(sharePath, client::getSmbJInputStream);
    }

    @Override
    public String[] listFiles() throws SmbJClient.SmbJException {
        // A file has no children, so empty results are returned instead of null and callers can
        // iterate them without checks.
        return new String[0];
    }

    @Override
    public List<FileIdBothDirectoryInformation> listFileIdBothDirectoryInformation() {
        return Collections.emptyList();
    }
}
