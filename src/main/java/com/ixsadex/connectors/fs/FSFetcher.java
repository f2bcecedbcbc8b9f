/*
 * Runs one crawl on the calling thread, so init must come before start. start opens the file
 * system, walks it recursively, and queues each included file on a fixed pool of readers. It then
 * waits for every read, commits the crawl database's updates and ends the job's state. Each read
 * asks the crawl database whether to process the file, sends the document through the job and
 * records it. Content is read on a separate pool so a timeout can cancel it. A shared document
 * counter enforces max_docs, and both the walk and the reads return early once the job is stopping
 * or capped.
 */
package com.ixsadex.connectors.fs;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.FetchItem;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.fs.ds.FSType;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.utils.RandomId;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The crawl of a file system data source: it walks the file system from the data source's start
 * URL and sends a document for each file (its content and metadata) and, with index_directories,
 * for each directory. It goes crawl_depth levels down (-1 for no limit), keeps to the start URL's
 * tree when the bounds are "tree", takes the URIs that an include_paths pattern matches (when
 * there are some) and no exclude_paths pattern matches, with one of the include_extensions when
 * given, and stops at max_docs documents; files larger than max_bytes are left out. Up to
 * max_threads files (and no more than maximum_connections) are read at once, each within
 * crawl_item_timeout milliseconds; a file that can't be read is indexed with its metadata alone
 * when add_failed_docs is set. A later job sends again only the files whose modification time
 * changed, and, when it walked the whole tree, deletes the documents of the files that are gone.
 */
public class FSFetcher extends Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(FSFetcher.class);

  public static final String ID_FIELD = "id";

  private DataSource ds;
  private JobStatus status;
  private ConnectorDb db;
  private FS fs;
  private ExecutorService readers;
  private ExecutorService streams;
  /**
   * The walk adds a future for each queued file, and start waits on each of them before shutting
   * down the pools.
   */
  private final List<Future<?>> reads = Collections.synchronizedList(new ArrayList<>());
  /**
   * Counts documents that reached the max_docs check, including the ones refused past the cap, so
   * it can exceed maxDocs. With max_docs -1 it is never incremented.
   */
  private final AtomicInteger documents = new AtomicInteger();
  private String rootUri;
  private int maxDepth;
  private int maxDocs;
  private long maxBytes;
  private boolean indexDirectories;
  private boolean addFailedDocs;
  private long itemTimeout;
  private List<String> includePaths;
  private List<String> excludePaths;
  private List<String> includeExtensions;

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    ds = job.getDataSource();
    status = job.getJobStatus();
    db = job.getDb();
    // A value of -1 from these getters means no limit. max_bytes is read as an int, so it can't
    // exceed Integer.MAX_VALUE bytes.
    maxDepth = ds.getInt("crawl_depth", -1);
    maxDocs = ds.getInt("max_docs", -1);
    maxBytes = ds.getInt("max_bytes", -1);
    indexDirectories = ds.getBoolean("index_directories", false);
    addFailedDocs = ds.getBoolean("add_failed_docs", false);
    // The default item timeout is 600000 ms, which is ten minutes.
    itemTimeout = ds.getInt("crawl_item_timeout", 600000);
    includePaths = strings("include_paths");
    excludePaths = strings("exclude_paths");
    includeExtensions = strings("include_extensions");
  }

  /**
   * A list property is taken item by item, and a string is split on whitespace, so "a.*  b.*"
   * gives two patterns. A missing or blank property gives an empty list.
   */
  private List<String> strings(String property) {
    Object value = ds.getProperty(property);
    List<String> res = new ArrayList<>();
    if (value instanceof Iterable) {
      ((Iterable<?>) value).forEach(v -> res.add(String.valueOf(v)));
    } else if (value != null && !String.valueOf(value).trim().isEmpty()) {
      res.addAll(Arrays.asList(String.valueOf(value).trim().split("\\s+")));
    }
    return res;
  }

  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    super.start(lastCheckpoint);
    FSObject root;
    try {
      FSType type = (FSType) job.getConnector().getDataSourceTypes().get(ds.getType());
      fs = type.createFS(ds);
      fs.init(job);
      root = fs.get(ds.getString(FSType.URL));
    } catch (Exception e) {
      // The file system may exist when its init or get failed, so it is closed here; the pools
      // don't exist yet.
      if (fs != null) {
        fs.close();
      }
      throw new ConnectorException("Can't read " + ds.getString(FSType.URL), e);
    }
    rootUri = root.getUri();
    // max_threads is capped by maximum_connections and is at least one. For example, 8 with
    // maximum_connections 4 gives 4, and 0 gives 1.
    int threads = Math.max(1, Math.min(ds.getInt("max_threads", 1), ds.getInt("maximum_connections", Integer.MAX_VALUE)));
    readers = Executors.newFixedThreadPool(threads);
    // Content streams get their own unbounded pool so that send can wait on them with a timeout
    // and cancel them.
    streams = Executors.newCachedThreadPool();
    String batchId = RandomId.create();
    boolean updating = beginUpdates(batchId);
    try {
      walk(root, 0);
      // read catches its own exceptions, so a failure caught below comes from the walk or from
      // waiting.
      for (Future<?> read : new ArrayList<>(reads)) {
        read.get();
      }
    } catch (Exception e) {
      LOG.error("The crawl of {} failed", rootUri, e);
      status.failed(e);
    } finally {
      readers.shutdownNow();
      streams.shutdownNow();
      fs.close();
      // complete is true only when the state is still RUNNING after the walk and all reads.
      boolean complete = status.getState() == JobStatus.State.RUNNING;
      if (updating) {
        // Files that are gone are removed only after a complete, uncapped walk. A walk cut short
        // has not seen every file, so a missing file can't be told apart from an unvisited one.
        finishUpdates(batchId, complete && !capped());
      }
      // A state other than RUNNING, STOPPING or ABORTING is left unchanged.
      if (complete) {
        status.end(JobStatus.State.FINISHED);
      } else if (status.getState() == JobStatus.State.STOPPING) {
        status.end(JobStatus.State.STOPPED);
      } else if (status.getState() == JobStatus.State.ABORTING) {
        status.end(JobStatus.State.ABORTED);
      }
    }
  }

  /**
   * Without a crawl database, or when it can't begin, db becomes null. Every file is then read and
   * sent, and nothing is recorded.
   */
  private boolean beginUpdates(String batchId) {
    if (db == null) {
      return false;
    }
    try {
      db.beginUpdates(batchId);
      return true;
    } catch (Exception e) {
      LOG.warn("The crawl database can't start updating, every file is sent", e);
      db = null;
      return false;
    }
  }

  private void finishUpdates(String batchId, boolean complete) {
    try {
      db.commitUpdates(batchId);
      if (complete) {
        // removeDeletedItems returns the number of removed items, which is added to the deleted
        // counter.
        status.incrementCounter("deleted", db.removeDeletedItems(job, ID_FIELD));
      }
    } catch (Exception e) {
      LOG.warn("Can't record the crawl in the crawl database", e);
    }
  }

  private boolean stopping() {
    return status.isOneOf(JobStatus.State.STOPPING, JobStatus.State.ABORTING) || capped();
  }

  /**
   * Whether max_docs documents were sent, so the walk ends before it has seen every file.
   */
  private boolean capped() {
    return maxDocs >= 0 && documents.get() >= maxDocs;
  }

  private void walk(FSObject object, int depth) throws Exception {
    if (stopping()) {
      return;
    }
    if (object.isDirectory()) {
      // The root, at depth 0, is never sent as a document, even with index_directories.
      if (indexDirectories && depth > 0 && included(object)) {
        send(object, false);
      }
      // With crawl_depth 2, a directory at depth 2 is sent but not listed, so files below depth 2
      // are never reached. With crawl_depth 0, the root isn't listed at all.
      if (maxDepth >= 0 && depth >= maxDepth) {
        return;
      }
      Iterable<FSObject> children = object.getChildren();
      for (FSObject child : null == children ? Collections.<FSObject>emptyList() : children) {
        // bounds defaults to "tree", which skips a child whose URI doesn't start with the root's.
        // Any other value walks every child.
        if (!"tree".equals(ds.getString("bounds", "tree")) || child.getUri().startsWith(rootUri)) {
          walk(child, depth + 1);
        }
      }
    } else if (included(object)) {
      // Oversized files are counted as skipped before any read is queued.
      if (maxBytes >= 0 && object.getSize() > maxBytes) {
        LOG.info("Skipping {}: {} bytes is more than max_bytes", object.getUri(), object.getSize());
        status.incrementCounter("skipped");
        return;
      }
      reads.add(readers.submit(() -> read(object)));
    }
  }

  private boolean included(FSObject object) {
    String uri = object.getUri();
    // Patterns are regular expressions that must match the whole URI, and an exclude match wins
    // over any include.
    if (excludePaths.stream().anyMatch(uri::matches)) {
      return false;
    }
    if (!includePaths.isEmpty() && includePaths.stream().noneMatch(uri::matches)) {
      return false;
    }
    String name = object.getName().toLowerCase(Locale.ROOT);
    // Directories pass the extension filter, and extensions are compared without case, so "PDF"
    // matches "report.pdf".
    return object.isDirectory() || includeExtensions.isEmpty()
        || includeExtensions.stream().anyMatch(ext -> name.endsWith("." + ext.toLowerCase(Locale.ROOT)));
  }

  private void read(FSObject file) {
    // This is checked again because a queued read may start after a stop or after the cap was
    // reached.
    if (stopping()) {
      return;
    }
    // The file's last modification time, as a string, is the timestamp that the crawl database
    // decides with.
    FetchItem item = new FetchItem(String.valueOf(file.getLastModified()), 1);
    try {
      if (db != null && !db.shouldProcess(file.getUri(), item)) {
        status.incrementCounter("unmodified");
        return;
      }
      // Only a document that was sent is recorded. One refused by max_docs isn't, so a later job
      // reads it again.
      if (send(file, true) && db != null) {
        item.setFetched(true);
        item.setByteSize(file.getSize());
        item.setFetchTime(System.currentTimeMillis());
        db.finishProcessing(file.getUri(), item);
      }
    } catch (Exception e) {
      LOG.warn("Failed to index {}", file.getUri(), e);
      status.incrementCounter("failed");
    } finally {
      // The file is disposed on every path, including the early return for an unmodified file.
      file.dispose();
    }
  }

  /**
   * Sends the document of a file (with its content when asked) or directory, unless max_docs
   * documents were already sent; returns whether it was sent.
   */
  private boolean send(FSObject object, boolean withContent) throws Exception {
    // input is counted even for a document that max_docs later refuses.
    status.incrementCounter("input");
    long start = System.nanoTime();
    PipelineDocument doc = new PipelineDocument(object.getUri());
    doc.setField("name_s", object.getName());
    doc.setField("parent_s", parent(object.getUri()));
    doc.setField("lastModified_dt", new Date(object.getLastModified()));
    doc.setField("owner_s", object.getOwner());
    doc.setField("group_s", object.getGroup());
    doc.addFields("acl_ss", Arrays.asList(object.getAcls()));
    doc.setField("fetch_time", new Date());
    if (null != ds.getDescription()) {
      doc.setField("ds:description", ds.getDescription());
    }
    if (object.isDirectory()) {
      doc.setField("directory_s", "true");
    } else {
      doc.setField("length_l", object.getSize());
      doc.setField("mimeType", object.getContentType());
    }
    if (withContent && !object.isDirectory()) {
      Future<byte[]> content = streams.submit(() -> {
        try (InputStream in = object.open()) {
          // The whole content is read into memory.
          return in.readAllBytes();
        }
      });
      try {
        doc.setContent(content.get(itemTimeout, TimeUnit.MILLISECONDS));
      } catch (TimeoutException | ExecutionException e) {
        // Cancelling interrupts the stream thread. Without add_failed_docs the error reaches read,
        // which counts the file as failed; with it, the document goes on without content and is
        // counted as failed here.
        content.cancel(true);
        if (!addFailedDocs) {
          throw e;
        }
        LOG.warn("Indexing {} without its content", object.getUri(), e);
        doc.setField("error_s", String.valueOf(e.getCause() != null ? e.getCause() : e));
        status.incrementCounter("failed");
      }
    }
    addFetchTimeField(doc, System.nanoTime() - start);
    // The cap is checked after the document is built. With max_docs 2, the third send raises
    // documents to 3 and returns false without processing.
    if (maxDocs >= 0 && documents.incrementAndGet() > maxDocs) {
      return false;
    }
    job.process(doc);
    status.incrementCounter("new");
    status.incrementCounter("output");
    return true;
  }

  private static String parent(String uri) {
    // "a/b/c.txt" gives "a/b/", "a/b/" gives "a/", and a URI without a slash gives "".
    String path = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    return path.substring(0, path.lastIndexOf('/') + 1);
  }
}
