/*
 * Resolves the host and port of an SMB URL to an IP address and stores it in a concurrent map
 * keyed by host and port. It then passes the address to a caller-supplied function, and the
 * function's string output becomes the URL's new host. Entries are never removed, so the first
 * successful resolution is reused for the life of the cache.
 */
package com.ixsadex.connectors.smb2.client.cache;

import com.google.common.collect.Maps;
import com.ixsadex.connectors.smb2.client.SmbJURL;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Caches hostname:port -> InetAddress resolutions used by switchHostName
public class LoadBalancerCache {
    private static final Logger logger = LoggerFactory.getLogger(LoadBalancerCache.class);

    private final Map<String, InetAddress> hosts;

    public LoadBalancerCache() {
        hosts = Maps.newConcurrentMap();
    }

    public SmbJURL switchHostName(final SmbJURL path, final Function<InetAddress, String> function) {
        final InetAddress address = getInetAddressFromHostPort(path.getHost(), path.getPort());

        return path.switchHostName(function.apply(address));
    }

    private InetAddress getInetAddressFromHostPort(final String hostname, final int port) {
        // Keys join host and port, e.g. "fs01" and 445 give "fs01:445", so the same host on two
        // ports is resolved and stored separately.
        final String key = hostname + ":" + port;
        InetAddress host = hosts.get(key);

        if (host == null) {
            final InetSocketAddress address = new InetSocketAddress(hostname, port);
            host = address.getAddress();

            if (host == null) {
                throw new RuntimeException(String.format("Fatal error - Could not get IP address from hostname=%s, port=%d", hostname, port));
            }

            hosts.putIfAbsent(key, host);

            logger.info("Cached host={}, port={} to InetAddress {}", hostname, port, address);
        }

        return host;
    }
}
