/*
 * Adapts an SMB client file system to the crawler's file-system contract by supplying the one
 * abstract hook, fetchFile, and configuring the client from crawl settings. init(view) first runs
 * the base init, which rewrites the start links in normalized form, then builds the SMB
 * configuration, credentials and start-link list and hands a new client file system to
 * init(SmbJFileSystem). open and close wrap the base open flag around the client's own lifecycle,
 * so init must run before either of them.
 */
package com.ixsadex.connectors.smb2.crawler;

import com.google.common.annotations.VisibleForTesting;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.ixsadex.connectors.smb2.client.DefaultSmbJFileSystem;
import com.ixsadex.connectors.smb2.client.SmbJFileSystem;
import com.ixsadex.connectors.smb2.client.SmbJURL;
import com.ixsadex.connectors.smb2.client.cache.LoadBalancerCache;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FSException;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SmbJFS extends WindowsShareFS<WindowsShareFile>
{
    /**
     * Set only by init; every lookup and lifecycle call goes through it, so it is null until init
     * runs.
     */
    private SmbJFileSystem fileSystem;

    @Override
    public void init(CrawlConfig.View view) throws ComponentInitException
    {
        // Must run first: it replaces the global startLinks with normalized URLs, which
        // startLinksFromConfig then reads.
        super.init(view);
        SmbConfig smbConfig = smbConfig(view);
        AuthenticationContext authenticationContext = authContextFromConfig(view);
        List<SmbJURL> startLinks = startLinksFromConfig(view);

        init(new DefaultSmbJFileSystem(smbConfig, authenticationContext, startLinks, new LoadBalancerCache()));
    }

    /**
     * Lets tests inject a client directly, skipping the configuration-driven construction.
     */
    @VisibleForTesting
    public void init(SmbJFileSystem fileSystem)
    {
        this.fileSystem = fileSystem;
    }

    @Override
    public void open() throws FSException
    {
        // The client opens before the flag is set, so if it throws, isOpen stays false.
        fileSystem.open();
        super.open();
    }

    @Override
    public void close() throws FSException
    {
        // The flag clears before the client closes, so isOpen is already false even if the
        // client's close throws.
        super.close();
        fileSystem.close();
    }

    @Override
    protected WindowsShareFile fetchFile(String path) throws FSException
    {
        return fileSystem.getEntry(path);
    }

    private List<SmbJURL> startLinksFromConfig(CrawlConfig.View config)
    {
        String[] startLinks = config.getGlobalStringArray("startLinks");
        return Stream.of(startLinks)
                .map(url ->
                {
                    try
                    {
                        return SmbJURL.parse(url);
                    }
                    catch (MalformedURLException e)
                    {
                        // An unparseable link is dropped silently here; validateConfig in the base
                        // class is what rejects it.
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private SmbConfig smbConfig(CrawlConfig.View config)
    {
        // The timeout defaults to 60 seconds and the socket timeout to 0 seconds when unset;
        // multi-protocol negotiation is always on.
        return SmbConfig.builder()
                .withDfsEnabled(config.getBoolean("enable_dfs"))
                .withMultiProtocolNegotiate(true)
                .withTimeout(config.getLong("timeout", 60L), TimeUnit.SECONDS)
                .withSoTimeout(config.getLong("socket_timeout", 0L), TimeUnit.SECONDS)
                .build();
    }

    private AuthenticationContext authContextFromConfig(CrawlConfig.View config)
    {
        return new AuthenticationContext(config.getString("username"), config.getString("password").toCharArray(),
                config.getString("domain"));
    }
}
