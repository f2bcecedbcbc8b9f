/*
 * Hands out smbj clients, one for each calling thread and share, and turns their results into
 * crawler adapters. open checks the configured start links and fails unless at least one connects.
 * getEntry rewrites a URL to its address form, asks the matching client for the entry, and wraps
 * the entry with a host-name form of the same URL. Clients live in a cache of at most 200 entries,
 * and the removal listener closes any client that is evicted or invalidated, so close only needs
 * to invalidate the cache.
 */
package com.ixsadex.connectors.smb2.client;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.ixsadex.connectors.smb2.client.cache.LoadBalancerCache;
import com.ixsadex.connectors.smb2.client.fs.SmbJDiskEntry;
import com.ixsadex.connectors.smb2.crawler.SmbJFileAdapter;

import crawler.common.filesystem.FSException;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSmbJFileSystem implements SmbJFileSystem {
    private final static Logger logger = LoggerFactory.getLogger(DefaultSmbJFileSystem.class);
    private final SmbConfig config;

    private final AuthenticationContext authContext;
    private final List<SmbJURL> startLinks;
    private final LoadBalancerCache cache;

    /**
     * The limit counts keys. Because keys include the thread id, it bounds thread-and-share pairs,
     * and once the count passes 200 Guava evicts entries and the listener closes their clients.
     */
    private final Cache<String, SmbJClient> clients =
            CacheBuilder.newBuilder()
                  .removalListener(new RemovalListener<String, SmbJClient>() {
                      @Override
                      public void onRemoval(@NotNull RemovalNotification<String, SmbJClient> notification) {
                          if (notification.getValue() != null) {
                              try {
                                  notification.getValue().close();
                                  logger.info("Closed session for {} for reason \"{}\"", notification.getKey(), notification.getCause());
                              } catch (Exception e) {
                                  logger.error("Error shutting down SmbJClient instance for '" + notification.getKey() + "'", e);
                              }
                          }
                      }
                  })
                  .maximumSize(200L).build();

    public DefaultSmbJFileSystem(SmbConfig config, AuthenticationContext authContext, List<SmbJURL> startLinks, LoadBalancerCache cache) {
        this.config = config;
        this.authContext = authContext;
        this.startLinks = startLinks;
        this.cache = cache;
    }

    @Override
    public void open() throws FSException {
            try {
                // Counts the start links whose client reports a connection. A link that throws is
                // logged, with its stack trace only when debug logging is on, and counted as not
                // connected, so one bad link does not stop the others.
                long count = startLinks.stream()
                        .map(link -> {
                            try {
                                SmbJURL smbJPath = cache.switchHostName(link, InetAddress::getHostAddress);
                                return getClient(smbJPath).connects(smbJPath);
                            } catch (SMBRuntimeException | SmbJClient.SmbJException e) {
                                if (logger.isDebugEnabled()) {
                                    logger.error(String.format("Unable to connect to '%s'", link), e);
                                } else {
                                    logger.error(String.format("Unable to connect to '%s' - [%s]", link, e.getMessage()));
                                }
                            }
                            return false;
                        }).filter(p -> p).count();
                logger.info(String.format("Shares connected [%s]", count));
                // Opening fails only when no link connects; one reachable share out of many is
                // enough.
                if (count <= 0) {
                    throw new FSException("Unable to connect to any share.");
                }
            } catch (SMBRuntimeException | SmbJClient.SmbJException e) {
                throw new FSException("Unable to connect to any share.", e);
            }
    }

    @Override
    public void close() {
        clients.invalidateAll();
    }

    @Override
    public SmbJFileAdapter getEntry(SmbJURL smbJPath) throws FSException {
        try {
            // The client lookup and the entry request use the address form of the URL; only the
            // adapter gets the host-name form.
            SmbJURL toBeCrawl = cache.switchHostName(smbJPath, InetAddress::getHostAddress);

            SmbJDiskEntry smbJShare = getClient(toBeCrawl).getEntry(toBeCrawl);

            // The parsed value is not kept; parsing the entry's absolute path here makes an
            // unparseable path fail now as an FSException.
            SmbJURL.parse(smbJShare.getAbsolutePath());

            return new SmbJFileAdapter(smbJShare, cache.switchHostName(smbJPath, InetAddress::getHostName));
        } catch (MalformedURLException | SMBRuntimeException | SmbJClient.SmbJException e) {
            throw new FSException(String.format("Problem getting '%s'", smbJPath), e);
        }
    }

    private SmbJClient getClient(SmbJURL smbJPath) {
        try {
            String key = getKey(smbJPath);
            return clients.get(key, () -> {
                logger.info(String.format("Creating a client for key '%s'", key));
                return new DefaultSmbJClient(config, authContext, cache);
            });
        } catch (ExecutionException e) {
            // Throwables.propagate rethrows an unchecked cause as is and wraps a checked one in
            // RuntimeException.
            throw Throwables.propagate(e.getCause());
        }
    }

    private String getKey(SmbJURL smbJPath) {
       String key = String.format("%d", Thread.currentThread().getId());
       if(!Strings.isNullOrEmpty(smbJPath.getShare())) {
           key = String.format("%d-%s-%s", Thread.currentThread().getId(), smbJPath.getHost(), smbJPath.getShare());
       }
       return key;
    }
}
