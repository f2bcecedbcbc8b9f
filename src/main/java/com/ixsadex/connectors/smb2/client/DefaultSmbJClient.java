/*
 * Gives SMB access through smbj and keeps three caches that last as long as the client:
 * authenticated sessions keyed by host, connected shares keyed by full-share URL, and share
 * metadata keyed by the same URL. Operations run through applyOnSession, which rewrites the URL
 * with the load-balancer cache and then fetches or creates the session. applyOnShare nests inside
 * it, fetching or connecting the share before passing the URL and share to a callback. On SMB
 * runtime errors the cached session and share are invalidated and rebuilt, and the removal
 * listeners close whatever is dropped. getEntry makes at most three attempts at building an entry.
 */
package com.ixsadex.connectors.smb2.client;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;
import com.ixsadex.connectors.smb2.client.cache.LoadBalancerCache;
import com.ixsadex.connectors.smb2.client.fs.SmbJDiskEntry;
import com.ixsadex.connectors.smb2.client.fs.SmbJFile;
import com.ixsadex.connectors.smb2.client.fs.SmbJMetadata;
import com.ixsadex.connectors.smb2.client.share.DiskShares;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSmbJClient extends SMBClient implements SmbJClient {
    private final static Logger logger = LoggerFactory.getLogger(DefaultSmbJClient.class);
    private final AuthenticationContext authContext;
    private final LoadBalancerCache cache;

    /**
     * Closes each session as it leaves the cache, whether through invalidate or invalidateAll, so
     * dropping a key is enough to release it. Close failures are ignored, so eviction never
     * throws.
     */
    private final Cache<String, Session> sessions =
            CacheBuilder.newBuilder()
                  .removalListener(new RemovalListener<String, Session>() {
                      @Override
                      public void onRemoval(@NotNull RemovalNotification<String, Session> notification) {
                          if (notification.getValue() != null) {
                              try {
                                  notification.getValue().close();
                              } catch (Exception ignore) { }
                          }

                      }
                  }).build();

    /**
     * Uses the same closing rule as sessions, applied to connected shares keyed by full-share URL.
     */
    private final Cache<String, Share> shares =
            CacheBuilder.newBuilder()
                    .removalListener(new RemovalListener<String, Share>() {
                        @Override
                        public void onRemoval(@NotNull RemovalNotification<String, Share> notification) {
                            if (notification.getValue() != null) {
                                try {
                                    notification.getValue().close();
                                } catch (Exception ignore) { }

                            }
                        }
                    }).build();
    /**
     * Loads share metadata once per full-share URL and keeps it until close. The loader parses the
     * key back into a URL and opens the share to read the metadata, so a parse failure reaches
     * getShareInfo as an ExecutionException.
     */
    private final LoadingCache<String, SmbJMetadata> shareInfo = CacheBuilder.newBuilder().build(
            new CacheLoader<String, SmbJMetadata>() {
                public SmbJMetadata load(@NotNull String url) throws Exception {
                    SmbJURL share = SmbJURL.parse(url);
                    logger.info("Getting shared info of '{}'", share);
                    return applyOnShare(share, DiskShares::shareInfo);
                }
            }
    );

    public DefaultSmbJClient(SmbConfig config, AuthenticationContext authContext, LoadBalancerCache cache) {
        super(config);
        this.authContext = authContext;
        this.cache = cache;
    }

    @Override
    public void close() {
        // super.close runs first. Invalidating afterwards fires the removal listeners, which close
        // every cached session and share, and it also drops the cached metadata.
        super.close();
        sessions.invalidateAll();
        shares.invalidateAll();
        shareInfo.invalidateAll();
    }

    @Override
    public boolean connects(SmbJURL smbJURL) {
        // Returns false instead of throwing for any SmbJException, including SMB runtime failures
        // that applyOnSession and applyOnShare wrap.
        try {
            // A URL without a share is the host root, so success here means building the root
            // listing over a session rather than checking a share.
            if (Strings.isNullOrEmpty(smbJURL.getShare())) {
                applyOnSession(smbJURL, DiskShares::createRoot);
                return true;
            }
            return applyOnShare(smbJURL, DiskShares::exists);
        } catch (SmbJException ex) {
            logger.warn(String.format("Can't access path [%s]", smbJURL));
        }
        return false;
    }

    private SmbJDiskEntry createEntry(SmbJURL path, DiskShare share, int times) throws SmbJException {
        // Metadata comes from the shareInfo cache, so only the first entry built on each share
        // pays for the share-info lookup.
        SmbJMetadata metadata = getShareInfo(path.getFullShare());
        return createEntry(path, metadata, share, times);
    }

    @Override
    public InputStream getSmbJInputStream(SmbJURL file, DiskShare share) {
        return DiskShares.getInputStream(file, share);
    }

    /**
     * Chooses the entry kind in this order: an empty path is the share itself, then an existing
     * folder, then an existing file, and anything else is reported missing. The missing-path
     * SmbJException is not an SMBRuntimeException, so it is not retried.
     */
    private SmbJDiskEntry createEntry(SmbJURL path, SmbJMetadata metadata, DiskShare share, int times) throws SmbJException {
        try {
            if (Strings.isNullOrEmpty(path.getPath())) {
                logger.debug(String.format("Creating a Folder[Shared] '%s'", path));
                return DiskShares.createFolder(path, metadata, share);
            }

            if (share.folderExists(path.getPath())) {
                logger.debug(String.format("Creating a Folder '%s'", path));
                return DiskShares.createFolder(path, metadata, share);
            }
            if (share.fileExists(path.getPath())) {
                logger.debug(String.format("Creating a File '%s'", path));
                return createFile(path, metadata, share);
            }
            throw new SmbJException(String.format("Path '%s' does not exists", path));
        }  catch (SMBRuntimeException e) {
            logger.error(String.format("Problem getting Files/Folders from '%s' - [%s]", path, e.getMessage()));
            sessions.invalidate(path.getHost());
            shares.invalidate(path.getFullShare().getUrl());
            if (times > 1) {
                throw new SmbJException(String.format("Path '%s' does not exists - [%s]", path, e.getMessage()));
            }
            // The retry goes through the three-argument createEntry, so metadata is read again
            // from the shareInfo cache for the newly connected share.
            return applyOnShare(path, (k, v) -> createEntry(k, v, times + 1));
        }

    }

    private SmbJFile createFile(SmbJURL path, SmbJMetadata metadata, DiskShare share) {
        return DiskShares.createFile(path, metadata, share, this);
    }


    @Override
    public SmbJDiskEntry getEntry(SmbJURL path) throws SmbJException {
        try {
            String shareName = path.getShare();
            //if path does not have share we are displaying root
            if (Strings.isNullOrEmpty(shareName)) {
                logger.info(String.format("Accessing to Root [%s] ", path));
                return applyOnSession(path, DiskShares::createRoot);
            }
            // Starts the attempt counter at 0; the retry limit is applied in the four-argument
            // createEntry.
            return applyOnShare(path, (k, v) -> createEntry(k, v, 0));
        } catch (SMBRuntimeException ex) {
            throw new SmbJException(String.format("Can't get '%s' - Error[%s]", path, ex.getMessage()), ex);
        }
    }

    private SmbJMetadata getShareInfo(SmbJURL path) throws SmbJException {
        try {
            // Keyed by the full-share URL, so all paths on one share use a single metadata entry.
            return shareInfo.get(path.getFullShare().getUrl());
        } catch (SMBRuntimeException ex) {
            throw new SmbJException(String.format("Can't get '%s' - Error[%s]", path, ex.getMessage()), ex);
        } catch (ExecutionException e) {
            throw new SmbJException(String.format("Can't get the share information of '%s'", path), e);
        }
    }

    private <T> T applyOnSession(SmbJURL smbJURL, ApplyOnSession<T> function) throws SmbJException {
        try {
            // The callback receives the URL as rewritten by the load-balancer cache with
            // InetAddress::getHostAddress, not the caller's original.
            SmbJURL cached = cache.switchHostName(smbJURL, InetAddress::getHostAddress);
            Session session = getSession(cached);
            return function.apply(cached, session);
        } catch (SMBRuntimeException ex) {
            throw new SmbJException(String.format("Can't connect to host [%s], {}", smbJURL.getHost()), ex);
        }
    }

    @Override
    public <T> T applyOnShare(SmbJURL smbJURL, ApplyOnDiskShare<T> function) throws SmbJException {
        return applyOnSession(smbJURL, (url, session) -> {
            try {
                // The share is looked up and connected under url, which applyOnSession has already
                // rewritten, and the callback receives the result of rewriting it again.
                SmbJURL cached = cache.switchHostName(url, InetAddress::getHostAddress);
                Share share = getDiskShare(url, session);
                if (share instanceof DiskShare) {
                    logger.debug(String.format("Connected to shared [%s]", cached));
                    return function.apply(cached, (DiskShare) share);
                }
                // A share that connects but is not a disk share is rejected here instead of being
                // passed to the callback.
                throw new SmbJException(String.format("Path [%s] it is not a diskShare", cached.getFullShare()));
            } catch (SMBRuntimeException e) {
                throw new SmbJException(String.format("Can't connect to diskShare [%s], {}", url.getHost()), e);
            }
        });
    }

    private Session getSession(SmbJURL path) throws SmbJException {
        return getSession(path, false);
    }

    /**
     * Returns the cached session for the host and connects and authenticates on a miss. When
     * invalidate is true, the cached session is dropped and closed first, so a new one is made. An
     * SMBApiException is wrapped and thrown. Any other SMB runtime failure, direct or as the
     * cause, triggers one reconnect outside the cache. All other failures are wrapped.
     */
    private Session getSession(SmbJURL path, boolean invalidate) throws SmbJException {
        String key = path.getHost();
        if (invalidate) {
            sessions.invalidate(key);
        }

        try {
            return sessions.get(key, () -> {
                Connection created = connect(path.getHost(), path.getPort());
                logger.debug(String.format("Session Connected to [%s]", path));
                return created.authenticate(authContext);
            });
        } catch (UncheckedExecutionException | ExecutionException |SMBRuntimeException ex) {
            if (ex instanceof SMBApiException) {
                throw new SmbJException(String.format("Can't connect to '%s' - Error[%s]", path, ex.getMessage()), ex);
            }
            if (ex.getCause() instanceof SMBRuntimeException || ex instanceof SMBRuntimeException) {
                // The retried session is returned without being stored, so the next call for this
                // host goes through the cache loader again.
                sessions.invalidate(key);
                try {
                    Connection connection = connect(path.getHost(), path.getPort());
                    logger.warn(String.format("Retrying '%s', due '%s'", path, ex.getMessage()));
                    return connection.authenticate(authContext);
                } catch (IOException e) {
                    throw new SmbJException(String.format("Can't connect to '%s' - Error[%s]", path, e.getMessage()), e);
                }
            }
            throw new SmbJException(String.format("Can't get '%s' - Error[%s]", path, ex.getMessage()), ex);
        }
    }


    /**
     * Returns the cached share for the full-share URL and connects it on the given session on a
     * miss. A cached share that is no longer connected is dropped and replaced by one connected on
     * a fresh host session. That replacement, like the one made after an SMB runtime failure, is
     * not stored in the cache.
     */
    private Share getDiskShare(SmbJURL path, Session session) throws SmbJException {
        String key = path.getFullShare().getUrl();
        try {
            Share share = shares.get(key, () -> {
                Share newShare = session.connectShare(path.getShare());
                logger.debug(String.format("Connected to shared [%s]", path));
                return newShare;
            });
            if (share.isConnected()) {
                return share;
            }
            shares.invalidate(key);
            return getSession(path, true).connectShare(path.getShare());
        } catch (UncheckedExecutionException | ExecutionException |SMBRuntimeException ex) {
            if (ex instanceof SMBApiException) {
                throw new SmbJException(String.format("Can't get '%s' - Error[%s]", path, ex.getMessage()), ex);
            }
            if (ex.getCause() instanceof SMBRuntimeException || ex instanceof SMBRuntimeException) {
                shares.invalidate(key);
                logger.warn(String.format("Retrying '%s', due '%s'", path, ex.getMessage()));
                return getSession(path, true).connectShare(path.getShare());
            }
            throw new SmbJException(String.format("Can't get '%s' - Error[%s]", path, ex.getMessage()), ex);
        }
    }
}
