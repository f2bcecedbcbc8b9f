/*
 * Wraps a disk entry from the SMB client as a crawler file, taking its name, parent, size, time,
 * type, ACLs, content and listings from the entry and its metadata. The absolute path comes from
 * the URL passed in at construction, not from the entry. getMetadata packs selected metadata into
 * a field map for indexing.
 */
package com.ixsadex.connectors.smb2.crawler;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.ixsadex.connectors.smb2.client.SmbJURL;
import com.ixsadex.connectors.smb2.client.fs.SmbJDiskEntry;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbJFileAdapter implements WindowsShareFile
{
    private static final Logger logger = LoggerFactory.getLogger(SmbJFileAdapter.class);

    /**
     * Source of every property except the absolute path; all calls are passed straight through to
     * it.
     */
    private final SmbJDiskEntry delegate;
    /**
     * The URL used to reach this entry, kept separately so getAbsolutePath returns it as given.
     */
    private final SmbJURL absolutePath;

    public SmbJFileAdapter(SmbJDiskEntry delegate, SmbJURL absolutePath)
    {
        this.delegate = delegate;
        this.absolutePath = absolutePath;
    }

    @Override
    public boolean exists()
    {
        // An adapter only comes into being for an entry that was fetched, so existence is decided
        // earlier: WindowsShareFS.exists returns false when fetching throws.
        return true;
    }

    @Override
    public String getAbsolutePath() throws FSException
    {
        return this.absolutePath.getUrl();
    }

    @Override
    public String getName() throws FSException
    {
        return delegate.metadata().getName();
    }

    @Override
    public String getParent() throws FSException
    {
        return delegate.metadata().getParent();
    }

    @Override
    public boolean isDirectory() throws FSException
    {
        return delegate.isDirectory();
    }

    @Override
    public long getLastModified() throws FSException
    {
        return delegate.metadata().getLastModified();
    }

    @Override
    public long getLength() throws FSException
    {
        return delegate.metadata().getLength();
    }

    @Override
    public Map<String, FS.Metadata> getMetadata() throws FSException
    {
        // Optional fields are added only when they carry a value, so an entry with no owner SID
        // and no share ACLs yields a map without owner_sid and acl_share_ss. hidden and length are
        // always present. Each key is put at most once, which matters because the ImmutableMap
        // builder fails on duplicate keys.
        ImmutableMap.Builder<String, FS.Metadata> map = ImmutableMap.builder();

        if (!delegate.metadata().getFileSystemACLs().isEmpty())
        {
            // Keys ending in _ss hold sets of ACL strings, and the declared type is Set.
            map.put("acl_ss", new FS.Metadata(delegate.metadata().getFileSystemACLs(), Set.class));
        }

        if (!delegate.metadata().getShareACLs().isEmpty())
        {
            map.put("acl_share_ss", new FS.Metadata(delegate.metadata().getShareACLs(), Set.class));
        }

        if (!Strings.isNullOrEmpty(delegate.metadata().getUncPath()))
        {
            map.put("unc", new FS.Metadata(delegate.metadata().getUncPath(), String.class));
        }

        if (!Strings.isNullOrEmpty(delegate.metadata().getServer()))
        {
            map.put("server", new FS.Metadata(delegate.metadata().getServer(), String.class));
        }

        if (!Strings.isNullOrEmpty(delegate.metadata().getShare()))
        {
            map.put("share", new FS.Metadata(delegate.metadata().getShare(), String.class));
        }

        // Recorded even when false, unlike the string fields above, because a boolean has no empty
        // state to skip.
        map.put("hidden", new FS.Metadata(delegate.metadata().isHidden(), boolean.class));

        if (!Strings.isNullOrEmpty(delegate.metadata().getOwnerSid()))
        {
            map.put("owner_sid", new FS.Metadata(delegate.metadata().getOwnerSid(), String.class));
        }

        if (!Strings.isNullOrEmpty(delegate.metadata().getGroupSid()))
        {
            map.put("group_sid", new FS.Metadata(delegate.metadata().getGroupSid(), String.class));
        }

        map.put("length", new FS.Metadata(delegate.metadata().getLength(), Long.class));

        return map.build();
    }

    @Override
    public Set<String> getFileSystemACLs() throws FSException
    {
        // The same set that createCrawlSignature stores and equals compares, so it decides whether
        // a file's signature changed.
        return delegate.metadata().getFileSystemACLs();
    }

    @Override
    public InputStream getInputStream() throws FSException
    {
        return delegate.getInputStream();
    }

    @Override
    public String[] listFiles() throws FSException
    {
        return delegate.listFiles();
    }

    @Override
    public List<FileIdBothDirectoryInformation> listFileIdBothDirectoryInformation()
    {
        // Unlike the other methods, this one declares no FSException.
        return delegate.listFileIdBothDirectoryInformation();
    }
}
