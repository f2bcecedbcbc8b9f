/*
 * Fetches one item by ID from a configured file system and wraps the outcome in a Content: an
 * unmodified marker, a directory with its listing as links, a size or rule rejection, a container
 * split into embedded content, or the file's bytes. init reads the FS, the size limits, the
 * metadata flag and an optional splitter from config. fetch opens the FS through checkFS before
 * any other FS call, and shutdown closes it. validateConfig checks a separate FS instance and the
 * limits without touching the fetcher's own fields.
 */
package crawler.fetch.impl.fs;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.SignatureEnabledFS;
import crawler.common.filesystem.StreamableFS;
import crawler.common.splitter.Splitter;
import crawler.common.util.FieldNameUtil;
import crawler.fetch.Fetcher;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perform file fetching from an FS (file system)
 * <p/>
 * It produces <code>Content</code> objects.
 */
public class FSFetcher implements Fetcher {
    private static Logger LOG = LoggerFactory.getLogger(FSFetcher.class);

    protected FS fs;
    private int maxSizeBytes;
    private int minSizeBytes;
    private boolean addFileMetadata;
    private Splitter splitter;
    private CrawlConfig config;

    @Override
    public void init(final CrawlConfig.View config) throws ComponentInitException {
        fs = FSFactory.getFS(config, "fs");
        maxSizeBytes = config.getInteger("maxSizeBytes");
        minSizeBytes = config.getInteger("minSizeBytes");
        addFileMetadata = config.getBoolean("addFileMetadata");
        this.config = config.getFullConfig();
        // The splitter is kept only for a StreamableFS, because the split stream callable casts fs
        // to StreamableFS.
        if (config.hasSplitter() && fs instanceof StreamableFS) {
            splitter = config.getSplitter();
        }
    }

    @Override
    public Content fetch(final String origID, final long lastModified, final String signature) throws Exception {
        checkFS();
        final Map<String, FS.Metadata> metadata;
        final Content content;

        // aPath can differ from origID when the ID is an alias; the not-found message then names
        // both.
        final String aPath = fs.getAbsolutePath(origID);
        if (!fs.exists(origID)) {
            if (null != aPath && !origID.equals(aPath)) {
                throw new IllegalArgumentException("Non-existent file alias: " + origID + " -> " + aPath);
            } else {
                throw new IllegalArgumentException("Non-existent file: " + origID);
            }
        }

        final long newLastModified = fs.getLastModified(origID);
        final String newSignature = (fs instanceof SignatureEnabledFS) ? ((SignatureEnabledFS) fs).getSignature(origID) : null;

        // The unmodified shortcut skips directories and aliases and needs a nonzero time or a
        // signature; each one present must match the caller's. Example: time 0, signature "abc"
        // means unmodified only if signature equals "abc", and lastModified is ignored. Time 5, no
        // signature means lastModified must be 5.
        final boolean isDirectory = fs.isDirectory(aPath);
        //compare only file fetches or if it's a signature-enabled FS
        if (!isDirectory && aPath.equals(origID) &&
                (0L != newLastModified || null != newSignature) &&
                (0L == newLastModified || (0L != lastModified && lastModified == newLastModified)) &&
                (null == newSignature || (null != signature && signature.equals(newSignature)))) {
            //it's unmodified
            return new Content(aPath, newLastModified, newSignature, "Unmodified");
        }

        if (isDirectory) {
            metadata = !addFileMetadata ? new HashMap<String, FS.Metadata>() : fs.getMetadata(origID);

            content = new Content(aPath, newLastModified, "Directory");
            final String[] links = fs.getDirectoryListing(aPath);
            if (null != links) {
                content.setLinks(links);
            }
        } else {
            final int length = fs.getLength(origID);
            // A maxSizeBytes of zero or less disables the upper limit; validateConfig allows only
            // -1 or a positive value. Example: limit 100 and length 150 gives "Too large", while
            // limit -1 skips this check. Rejections carry time 0 and no signature.
            if (length > maxSizeBytes && maxSizeBytes > 0) {
                return new Content(aPath, 0L, null, "Too large");
            } else if (length < minSizeBytes) {
                return new Content(aPath, 0L, null, "Too small");
            } else if (filter(aPath)) {
                return new Content(aPath, 0L, null, "Filtered");
            } else {
                metadata = !addFileMetadata ? new HashMap<String, FS.Metadata>() : fs.getMetadata(origID);
                // The splitter gets the metadata as props and a callable instead of an open
                // stream, so it reads the file only when it calls it; the container also receives
                // the same metadata below.
                if (null != splitter && splitter.shouldSplit(aPath, null)) {
                    content = new Content(aPath, newLastModified, newSignature, "Container");
                    final Map<String, Object> props = new HashMap<>();
                    for (Map.Entry<String, FS.Metadata> mme : metadata.entrySet()) {
                        props.put(FieldNameUtil.normalize(mme.getKey()), mme.getValue().getValue());
                    }
                    content.setEmbeddedContent(splitter.split(aPath, null, getSplitterInputStreamCallable(aPath), config, props));
                } else {
                    content = new Content(aPath, newLastModified, newSignature, fs.read(origID));
                }
            }
        }
        // This covers directory, container and plain file results; with addFileMetadata off the
        // map is empty and nothing is set.
        for (Map.Entry<String, FS.Metadata> mme : metadata.entrySet()) {
            content.set(FieldNameUtil.normalize(mme.getKey()), mme.getValue().getValue());
        }
        return content;
    }

    @Override
    public void shutdown() {
        try {
            // A close failure is only logged, so shutdown never throws FSException.
            fs.close();
        } catch (FSException e) {
            LOG.error("Failed to close the filesystem", e);
        }
    }

    @Override
    public void validateConfig(final CrawlConfig.View testConfig) throws CrawlConfigException {
        // try-with-resources closes the test FS whether open succeeds or fails.
        try (final FS fs = FSFactory.getFS(testConfig, "fs")) {
            fs.open();
        } catch (ComponentInitException | FSException e) {
            throw new CrawlConfigException("fs", "Failed to initialize and open the FS", e);
        }

        final int maxSizeBytes = testConfig.getInteger("maxSizeBytes");
        // -1 is the only accepted non-positive value and means no upper limit.
        if (maxSizeBytes <= 0 && maxSizeBytes != -1) {
            throw new CrawlConfigException("maxSizeBytes", "maxSizeBytes must be either -1 or > 0");
        }

        final int minSizeBytes = testConfig.getInteger("minSizeBytes");
        if (minSizeBytes < 0) {
            throw new CrawlConfigException("minSizeBytes", "minSizeBytes must be >= 0");
        }
    }

    /**
     * Whether the crawl's link rules (tree, include and exclude patterns and extensions) leave the
     * file out.
     */
    protected boolean filter(final String id) {
        // With no link checker configured nothing is filtered.
        return null != config.getLinkChecker() && !config.getLinkChecker().isLegalLink(id);
    }

    /**
     * The outer check skips locking once the FS is open; the inner check under the lock keeps two
     * threads from both calling open.
     */
    protected void checkFS() throws FSException {
        if (!fs.isOpen()) {
            synchronized (this) {
                if (!fs.isOpen()) {
                    fs.open();
                }
            }
        }
    }

    /**
     * Each call of the returned callable asks the FS for a stream of the given ID.
     */
    private Callable<InputStream> getSplitterInputStreamCallable(final String id) {
        return new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                return ((StreamableFS) fs).getInputStream(id);
            }
        };
    }
}
