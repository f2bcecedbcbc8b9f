/*
 * Describes one entry on a Windows share as the crawler sees it: identity, type, size,
 * modification time, metadata map, ACL set, content stream and directory listings. WindowsShareFS
 * answers each path-based query by fetching one of these and calling the matching method.
 */
package com.ixsadex.connectors.smb2.crawler;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface WindowsShareFile
{

    /**
     * WindowsShareFS.exists treats a failed fetch as false, so this is only asked of entries that
     * were fetched.
     */
    boolean exists() throws FSException;

    String getAbsolutePath() throws FSException;

    String getName() throws FSException;

    String getParent() throws FSException;

    boolean isDirectory() throws FSException;

    long getLastModified() throws FSException;

    long getLength() throws FSException;

    Map<String, FS.Metadata> getMetadata() throws FSException;

    /**
     * The set stored in crawl signatures and compared, ignoring order, to detect changes.
     */
    Set<String> getFileSystemACLs() throws FSException;

    InputStream getInputStream() throws FSException;

    String[] listFiles() throws FSException;

    /**
     * Declares no FSException, unlike the other methods.
     */
    List<FileIdBothDirectoryInformation> listFileIdBothDirectoryInformation();
}
