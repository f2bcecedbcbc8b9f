/*
 * Describes an SMB file system that is opened, asked for entries by string or by parsed URL, and
 * closed.
 */
package com.ixsadex.connectors.smb2.client;

import com.ixsadex.connectors.smb2.crawler.SmbJFileAdapter;

import crawler.common.filesystem.FSException;

import java.net.MalformedURLException;

public interface SmbJFileSystem extends AutoCloseable {
    void open() throws FSException;
    void close();

    /**
     * Parses the string first and reports a malformed URL as FSException before delegating to the
     * URL overload.
     */
    default SmbJFileAdapter getEntry(String path) throws FSException {
        try {
            SmbJURL smbJPath = SmbJURL.parse(path);
            return getEntry(smbJPath);
        } catch (MalformedURLException e) {
            throw new FSException(String.format("Can't parse the smb url '%s'", path), e);
        }
    }

    SmbJFileAdapter getEntry(SmbJURL smbJPath) throws FSException;
}
