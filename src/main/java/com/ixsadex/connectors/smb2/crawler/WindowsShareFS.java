/*
 * Implements the crawler's path-based file-system operations for SMB shares by fetching a file
 * object for each path through the abstract fetchFile and asking it. Nothing is cached, so every
 * call, including each check inside read, fetches the file again. It also normalizes and validates
 * configured start links, tracks an open flag, and builds JSON signatures holding the original URL
 * and the file's ACLs. Change detection compares only the ACL sets.
 */
package com.ixsadex.connectors.smb2.crawler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.smb2.client.SmbJURL;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.StreamableFS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.collections.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WindowsShareFS<T extends WindowsShareFile> implements Smb2SignatureEnabledFS, StreamableFS
{
    private static final Logger logger = LoggerFactory.getLogger(WindowsShareFS.class);

    /**
     * Key under which the file-system ACL set is stored in a crawl signature.
     */
    public static String ACLS = "acls";
    /**
     * Key under which the crawl URL is stored in both crawl and link signatures.
     */
    public static String ORIGINAL_URL = "original_url";

    /**
     * Written under synchronized open and close but read without a lock in isOpen, so volatile
     * makes the latest value visible to other threads.
     */
    private volatile boolean opened;
    private boolean diagnosticMode;

    public void init(CrawlConfig.View view) throws ComponentInitException
    {
        // Normalize the configured start links
        String[] startLinks = view.getGlobalStringArray("startLinks");

        if (startLinks != null)
        {
            // Each configured link is replaced in place, so later readers of startLinks, including
            // subclass init, see only normalized URLs.
            view.setGlobal("startLinks", Stream.of(startLinks).map(SmbJURL::normalizeSmbUrl).toArray(String[]::new));
        }
        // Defaults to false when the setting is absent.
        this.diagnosticMode = view.getGlobalBoolean("diagnosticMode", false);
    }

    public void shutdown()
    {
        // Closes only an open file system, and logs rather than throws a close failure, so
        // shutdown itself never fails on close.
        if(this.isOpen())
        {
            try
            {
                this.close();
            }
            catch (FSException e)
            {
                logger.warn("Failed to close() the FS", e);
            }
        }
    }

    public void validateConfig(CrawlConfig.View view) throws CrawlConfigException
    {

        String[] links = view.getGlobalStringArray("startLinks");
        // Stops at the first link that does not parse and reports it as an error on the startLinks
        // setting.
        for (String link : links)
        {
            try
            {
                SmbJURL.parse(link);
            }
            catch (MalformedURLException e)
            {
                throw new CrawlConfigException("startLinks", "Unable to parse start link: " + e.getMessage());
            }
        }
    }

    public boolean isDiagnosticMode()
    {
        return diagnosticMode;
    }

    public synchronized void open() throws FSException
    {
        // The base class only tracks the flag; subclasses open their own resources around this
        // call.
        this.opened = true;
    }

    public synchronized void close() throws FSException
    {
        this.opened = false;
    }

    public String getFileSeparator()
    {
        return "/";
    }

    public String getScheme()
    {
        return "smb";
    }

    public String getAbsolutePath(String path) throws FSException
    {
        return getFile(path).getAbsolutePath();
    }

    public boolean exists(String path) throws FSException
    {
        try
        {
            return getFile(path).exists();
        }
        catch (FSException e)
        {
            // Any fetch failure counts as absence, which is how missing paths surface, since a
            // fetched file always reports that it exists.
            return false;
        }
    }

    public String getName(String path) throws FSException
    {
        return getFile(path).getName();
    }

    public String getParent(String path) throws FSException
    {
        return getFile(path).getParent();
    }

    public boolean isDirectory(String path) throws FSException
    {
        return getFile(path).isDirectory();
    }

    public boolean isOpen()
    {
        return opened;
    }

    public String[] getDirectoryListing(String path) throws FSException
    {
        return getFile(path).listFiles();
    }

    public long getLastModified(String path) throws FSException
    {
        return getFile(path).getLastModified();
    }

    public int getLength(String path) throws FSException
    {
        long length = getFile(path).getLength();

        // Clamped so the int API never overflows and a byte array of this length can be
        // allocated. For example, 3,000,000,000 bytes becomes 2,147,483,639, and read(path) then
        // returns only the first bytes.
        if (length > Integer.MAX_VALUE - 8)
        {
            return Integer.MAX_VALUE - 8;
        }
        else
        {
            return (int) length;
        }
    }

    public Map<String, FS.Metadata> getMetadata(String path) throws FSException
    {
        return getFile(path).getMetadata();
    }

    public byte[] read(String path) throws FSException
    {
        // These checks, getLength and the delegated read each fetch the file again, so a file
        // changed in between can yield a length that no longer matches.
        if(!exists(path))
        {
            throw new FSException("'" + path + "' does not exist");
        }

        if(isDirectory(path))
        {
            throw new FSException("'" + path + "' is a directory");
        }

        // The length is clamped by getLength, so a file larger than the clamp is truncated to the
        // first Integer.MAX_VALUE - 8 bytes.
        byte[] bytes = new byte[getLength(path)];

        read(path, bytes);

        return bytes;
    }

    public void read(String path, byte[] b) throws FSException
    {
        if(!exists(path))
        {
            throw new FSException("Path '"+path+"' does not exist");
        }

        if(isDirectory(path))
        {
            throw new FSException("Path '"+path+"' is a directory");
        }

        // The stream is closed by try-with-resources even when a read fails, and an IOException is
        // rethrown as FSException.
        try (InputStream is = getInputStream(path))
        {
            // A single read may return fewer bytes than requested, so keep reading until full or end of stream
            int offset = 0;
            while (offset < b.length)
            {
                int count = is.read(b, offset, b.length - offset);
                // A negative count marks end of stream: if a 10-byte file is read into a 16-byte
                // array, bytes 10 to 15 keep their prior values.
                if (count < 0)
                {
                    break;
                }
                offset += count;
            }
        }
        catch (IOException e)
        {
            throw new FSException("Failed to read from " + path, e);
        }
    }

    private T getFile(String path) throws FSException
    {
        // No caching: each call goes to the subclass fetch.
        return fetchFile(path);
    }

    protected abstract T fetchFile(String path) throws FSException;

    @Override
    public String createCrawlSignature(String path, String originalURL) throws FSException
    {
        ImmutableMap.Builder<String, Object> signatureBuilder = ImmutableMap.<String, Object>builder()
                .put(ORIGINAL_URL, originalURL);

        try
        {
            // If the ACLs cannot be fetched, the failure is only logged and the signature holds
            // just the original URL.
            signatureBuilder.put(ACLS, getFile(path).getFileSystemACLs());
        }
        catch (FSException e)
        {
            logger.warn("Problem generating signature {}", e.getMessage());
        }

        try
        {
            // The map keeps insertion order: original_url first, then acls when present.
            return Smb2Signature.buildSignature(signatureBuilder.build());
        }
        catch (JsonProcessingException e)
        {
            throw new FSException(e.getMessage());
        }
    }

    @Override
    public String createLinkSignature(String originalURL) throws FSException
    {
        // A link signature never contains ACLs, only the original URL.
        ImmutableMap.Builder<String, Object> signatureBuilder = ImmutableMap.<String, Object>builder()
                .put(ORIGINAL_URL, originalURL);

        try
        {
            return Smb2Signature.buildSignature(signatureBuilder.build());
        }
        catch (JsonProcessingException e)
        {
            throw new FSException(e.getMessage());
        }
    }

    @Override
    public boolean equals(String newSignature, String signature) throws FSException
    {
        // When exactly one signature is null, they differ; otherwise both are parsed.
        if ((newSignature != null && signature == null) || (signature != null && newSignature == null))
        {
            return false;
        }
        else
        {
            try
            {

                Smb2Signature smb2newSignature = Smb2Signature.getSignature(newSignature);
                Smb2Signature smb2Signature = Smb2Signature.getSignature(signature);
                // Only ACL sets are compared and order is ignored, so two signatures with
                // different original URLs but the same ACLs count as equal.
                return SetUtils.isEqualSet(smb2newSignature.getAcls(), smb2Signature.getAcls());
            }
            catch (IOException e)
            {
                throw new FSException(e.getMessage());
            }
        }
    }

    public InputStream getInputStream(String path) throws FSException
    {
        return getFile(path).getInputStream();
    }

    public OutputStream getOutputStream(String filePath) throws FSException
    {
        // Always throws, so the file system can only be read.
        throw new FSException("This method makes no sense");
    }

}
