/*
 * Declares what one SMB client offers: the entry and connection operations, the two callback
 * shapes that run against a session or a disk share, and the unchecked SmbJException its methods
 * throw.
 */
package com.ixsadex.connectors.smb2.client;

import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.ixsadex.connectors.smb2.client.fs.SmbJDiskEntry;

import java.io.InputStream;

public interface SmbJClient {

    @FunctionalInterface
    interface ApplyOnDiskShare<T> {
        T apply (SmbJURL smbJURL, DiskShare share);
    }

    @FunctionalInterface
    interface ApplyOnSession<T> {
        T apply (SmbJURL smbJURL, Session session);
    }

    /**
     * Extends RuntimeException, so the throws clauses below only document it and callers are not
     * forced to catch it.
     */
    class SmbJException extends RuntimeException {
        public SmbJException(String msg) {
            super(msg);
        }
        public SmbJException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    boolean connects(SmbJURL smbJURL);
    SmbJDiskEntry getEntry(SmbJURL path) throws SmbJException;

    <T> T applyOnShare(SmbJURL smbJURL, ApplyOnDiskShare<T> function) throws SmbJException;
    InputStream getSmbJInputStream(SmbJURL file, DiskShare share) throws SmbJException;

    void close();
}
