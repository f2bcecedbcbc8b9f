/*
 * Holds every named map in memory as a ConcurrentHashMap inside one HashMap, and saves that
 * HashMap with Java serialization through gzip to a file named "crawldb.<millis>.bin.gz" in a
 * configured directory on a WriteableFS. open() loads the file whose name carries the highest
 * timestamp, or starts empty when none matches; close() writes a fresh timestamped file, guarded
 * for the length of the write by a lock file with the same timestamp, then may delete older
 * crawldb files. persist() only checks the state, so contents reach storage only in close().
 * Filesystems that also implement StreamableFS are read and written through streams, others
 * through whole byte arrays.
 */
package crawler.crawldb.impl;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.StreamableFS;
import crawler.common.filesystem.WriteableFS;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;
import crawler.crawldb.StoreInUseException;
import crawler.crawldb.StoreUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RAM store implementation for the Crawl DB.
 *
 */
public class RAMStore implements Store {

  /**
   * Configuration sub-map from which FSFactory builds the filesystem; init rejects a result that
   * is not a WriteableFS.
   */
  @PropertyMap(
      desc = "Filesystem")
  public static final String FS_PROP = "fs";

  @Property(
      type=Property.Type.STRING,
      defaultValue=".",
      desc="Crawldb directory")
  public static final String DIRECTORY_PROP = "directory";

  /**
   * When false, close() writes nothing and the in-memory maps are discarded.
   */
  @Property(
      type=Property.Type.BOOLEAN,
      defaultValue="true",
      desc="Persist crawldb on close()?")
  public static final String PERSIST_ON_CLOSE_PROP = "persistOnClose";

  /**
   * When true, a successful save in close() deletes every crawldb file whose timestamp is lower
   * than the new one.
   */
  @Property(
      type=Property.Type.BOOLEAN,
      defaultValue="true",
      desc="Delete old crawldb files on close?")
  public static final String DELETE_OLD_CRAWLDBS_ON_CLOSE_PROP =
      "deleteOldCrawlDBsOnClose";

  private static final Logger LOG = LoggerFactory.getLogger(RAMStore.class);

  /**
   * Reserved name under which the info map sits in maps; getMapNames hides it.
   */
  private static final String INFO_MAP_KEY = "INFO_MAP";

  /**
   * %tQ formats a long as milliseconds since the epoch, so a timestamp of 12345 gives
   * "crawldb.12345.bin.gz".
   */
  private static final String CRAWLDB_FILE = "crawldb.%tQ.bin.gz";

  /**
   * The lock file shares the data file's timestamp; open(String) refuses a data file while its
   * lock file exists.
   */
  private static final String CRAWLDB_LOCK_FILE = "crawldb.%tQ.lock";

  /**
   * Matched against the name after FilenameUtils strips the last extension, e.g.
   * "crawldb.12345.bin" from "crawldb.12345.bin.gz".
   */
  private static final Pattern CRAWLDB_BASE_FILENAME_MATCH =
      Pattern.compile("crawldb\\.[0-9]+\\.bin");

  /**
   * Captures the first run of digits; for names that passed the base-name pattern, the "crawldb."
   * prefix has none, so that run is the timestamp.
   */
  private static final Pattern CRAWLDB_FILE_TIMESTAMP_CAPTURE =
      Pattern.compile("([0-9]+)");

  private String directory;

  private boolean persistOnClose;

  private boolean deleteStaleCrawlDBsOnClose;

  /**
   * Assigned by init; open, close, validateConfig's own FS and shutdown depend on it being set
   * first.
   */
  private WriteableFS fs;

  /**
   * Null before open and after close; values are the raw ConcurrentMaps handed to callers, so
   * their later changes are what close serializes.
   */
  private Map<String, ConcurrentMap> maps;

  private volatile boolean opened;

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    FS f = FSFactory.getFS(config, FS_PROP);
    // A write-capable filesystem is required because close() writes the data and lock files.
    if (!(f instanceof WriteableFS)) {
      throw new ComponentInitException(f.getClass().getName() + " does not implement WriteableFS");
    }

    fs = (WriteableFS)f;
    directory = config.getString(DIRECTORY_PROP);
    persistOnClose = config.getBoolean(PERSIST_ON_CLOSE_PROP);
    deleteStaleCrawlDBsOnClose =
        config.getBoolean(DELETE_OLD_CRAWLDBS_ON_CLOSE_PROP);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void open() throws StoreException {
    StoreUtils.ensureUnopened(this);

    try {
      // Null when the directory is empty or holds no file matching the crawldb name format, in
      // which case the store starts empty.
      String existingCrawlDBFileName = getExistingCrawlDBFileName();

      if (null != existingCrawlDBFileName) {
        // The flag is still false here, so the unopened check inside open(String) passes.
        open(existingCrawlDBFileName);
      } else {
        maps = new HashMap<>();
      }
    } catch (FSException e) {
      throw new StoreException("Failed to open the crawldb", e);
    }

    opened = true;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public synchronized void open(String crawlDBFilePath) throws StoreException {
    StoreUtils.ensureUnopened(this);

    if (null == crawlDBFilePath) {
      throw new StoreException("Null crawldb file-name");
    }

    try {
      if (!fs.exists(crawlDBFilePath)) {
        throw new StoreException("Non-existent crawldb requested: " +
            crawlDBFilePath);
      }

      long targetCrawlDBTimeStamp = 0L;
      try {
        Matcher crawlDBTimestampMatcher =
            CRAWLDB_FILE_TIMESTAMP_CAPTURE.matcher(fs.getName(crawlDBFilePath));
        // find() positions the matcher on the first digit run of the file name, e.g. "12345" in
        // "crawldb.12345.bin.gz".
        crawlDBTimestampMatcher.find();
        // A digit run too long for a long raises NumberFormatException, reported below as a
        // malformed name.
        targetCrawlDBTimeStamp = Long.parseLong(crawlDBTimestampMatcher.group());
      } catch (NumberFormatException e) {
        throw new StoreException("Mal-formatted crawldb file-name: " + crawlDBFilePath, e);
      }

      // A zero timestamp is rejected; getExistingCrawlDBFileName never selects one either, since
      // its search starts at 0 and needs a strictly greater value.
      if (0L == targetCrawlDBTimeStamp) {
        throw new StoreException("Mal-formatted crawldb file-name, no " +
            "timestamp: " + crawlDBFilePath);
      }

      // The lock file is looked for beside the data file, e.g. "<parent>/crawldb.12345.lock"; its
      // presence means a close() has not finished writing that file.
      if (fs.exists(fs.getParent(crawlDBFilePath) + fs.getFileSeparator() +
          String.format(CRAWLDB_LOCK_FILE, targetCrawlDBTimeStamp))) {
        throw new StoreInUseException("open() cannot be called right now, " +
            "this crawldb is being written to by another process");
      }

      String aCrawlDBFilePath = fs.getAbsolutePath(crawlDBFilePath);

      LOG.info("Deserializing crawldb at {}...", aCrawlDBFilePath);

      if (fs instanceof StreamableFS) {
        doStreamingFSOpen(aCrawlDBFilePath);
      } else {
        doFSOpen(aCrawlDBFilePath);
      }
    } catch (IOException | ClassCastException | ClassNotFoundException e) {
      throw new StoreException("Failed to initialize the serialized crawldb", e);
    }

    opened = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isOpen() {
    return opened;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Set<String> getMapNames() throws StoreException {
    StoreUtils.ensureOpened(this);
    // Copied so removing the info key affects only the returned set.
    Set<String> mapNames = new HashSet<>(maps.keySet());
    mapNames.remove(INFO_MAP_KEY);
    return mapNames;
  }

  @Override
  public synchronized ConcurrentMap<String, Object> getInfoMap() throws StoreException {
    StoreUtils.ensureOpened(this);
    // Null when no info map has been made yet.
    return getMap(INFO_MAP_KEY);
  }

  @Override
  public ConcurrentMap<String, Object> putInfoMap(Map<String, Object> newInfoMap) throws StoreException {
    StoreUtils.ensureOpened(this);
    if (null == newInfoMap) {
      // A null argument drops the info map entry entirely, and the caller gets null back.
      maps.remove(INFO_MAP_KEY);
      return null;
    }
    // makeNewMap installs a brand-new map, so any info map a caller still holds is detached and no
    // longer saved.
    ConcurrentMap<String, Object> m = makeNewMap(INFO_MAP_KEY);
    m.putAll(newInfoMap);
    return m;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasMap(String name) throws StoreException {
    StoreUtils.ensureOpened(this);
    return maps.containsKey(name);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public synchronized <K, V> ConcurrentMap<K, V> makeNewMap(String name)
      throws StoreException {
    StoreUtils.ensureOpened(this);

    ConcurrentMap<K, V> newMap = new ConcurrentHashMap<>();
    // Any map already stored under the name is replaced; references to it held elsewhere stop
    // being part of the store.
    maps.put(name, newMap);
    return newMap;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public synchronized <K, V> ConcurrentMap<K, V> getMap(String name)
      throws StoreException {
    StoreUtils.ensureOpened(this);
    // Null when no map has that name.
    return (ConcurrentHashMap<K, V>)maps.get(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void removeMap(String name) throws StoreException {
    StoreUtils.ensureOpened(this);
    maps.remove(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void persist() throws StoreException {
    // Only verifies the state; nothing is written before close().
    StoreUtils.ensureOpened(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void close() throws StoreException {
    StoreUtils.ensureOpened(this);

    LOG.info("Closing the crawldb...");
    
    if (persistOnClose) {
      try {
        // One timestamp names both the data and lock files and is the cutoff for deleting stale
        // crawldbs.
        long timestamp = System.currentTimeMillis();
        String crawlDBFilePath = directory + fs.getFileSeparator() +
            String.format(CRAWLDB_FILE, timestamp);

        String crawlDBLockFilePath = directory + fs.getFileSeparator() +
            String.format(CRAWLDB_LOCK_FILE, timestamp);

        // The lock file's content is a single byte; only its existence is checked by open(String).
        fs.write(crawlDBLockFilePath, new byte[]{0x01}, true);

        if (fs instanceof StreamableFS) {
          doStreamingFSClose(crawlDBFilePath);
        } else {
          doFSClose(crawlDBFilePath);
        }

        // If writing the data file throws, this deletion is skipped, the lock file remains, and
        // open(String) refuses that timestamp.
        fs.delete(crawlDBLockFilePath);

        if (deleteStaleCrawlDBsOnClose) {
          List<String> deletedCrawlDBFiles = null;

          try {
            LOG.info("Deleting stale crawldb files...");
            // The newly written file has exactly this timestamp, so the strict comparison inside
            // keeps it.
            deletedCrawlDBFiles = deleteStaleCrawlDBs(timestamp);
          } catch (FSException e) {
            LOG.warn("Failed to delete all stale crawldbs", e);
          }

          // Null means either an empty directory listing or a deletion failure before any list was
          // returned; an empty list means nothing was older.
          if (null == deletedCrawlDBFiles) {
            LOG.info("No stale crawldb files found");
          } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Deleted ").append(deletedCrawlDBFiles.size()).append(" stale crawldb file(s)");
            if (deletedCrawlDBFiles.size() > 0) {
              sb.append(": [");
              for (String deletedCrawlDBFile : deletedCrawlDBFiles) {
                sb.append(" ").append(deletedCrawlDBFile);
              }
              sb.append(" ]");
            }
            LOG.info(sb.toString());
          }
        }
      } catch (IOException e) {
        throw new StoreException("Failed to close() the crawldb", e);
      }
    }

    // Marked closed only once written, so a close that failed can be tried again. Dropping the
    // maps frees memory even when persistOnClose is off, and in that case the contents are lost.
    opened = false;
    // Dropping the maps frees memory whether or not they were saved.
    maps = null;
    LOG.info("Closed the crawldb");
  }

  @Override
  public void shutdown() {
    // Only the filesystem is closed; the maps are not saved here, so an unclosed store's contents
    // are lost.
    if (null != fs) {
      try {
        fs.close();
      } catch (FSException e) {
        LOG.warn("Failed to close the filesystem", e);
      }
    }
  }

  @Override
  public void validateConfig(CrawlConfig.View testConfig)
      throws CrawlConfigException {

    // The try-with-resources closes the test filesystem once the directory check finishes or
    // fails.
    try (FS testFS = FSFactory.getFS(testConfig, FS_PROP)) {
      testFS.open();

      // This shadows the field so the check uses the test configuration rather than init's
      // directory.
      String directory = testConfig.getString(DIRECTORY_PROP);
      if (!testFS.exists(directory)) {
        throw new CrawlConfigException(DIRECTORY_PROP,
            "Non-existent directory specified: " + directory);
      }
    } catch (ComponentInitException | FSException e) {
      throw new CrawlConfigException(FS_PROP,
          "Failed to initialize and open the FS", e);
    }
  }

  @Override
  public String toString() {
    try {
      // When the store is closed this throws, and the default Object representation is returned
      // after a warning.
      StoreUtils.ensureOpened(this);
      return StoreUtils.storeToString(this);
    } catch (StoreException e) {
      LOG.warn("Failed retrieve Store info", e);
      return super.toString();
    }
  }

  private void doStreamingFSOpen(String crawlDBFilePath)
      throws ClassNotFoundException, IOException {
    // Closing the object stream closes the gzip and filesystem streams beneath it.
    try(ObjectInputStream ois = new ObjectInputStream(
        new GZIPInputStream(((StreamableFS)fs).getInputStream(crawlDBFilePath)))) {
      // The whole maps object is replaced by the deserialized one; a different type throws
      // ClassCastException, which open wraps.
      maps = (HashMap<String, ConcurrentMap>) ois.readObject();
    }
  }

  private void doStreamingFSClose(String crawlDBFilePath) throws IOException {
    // Closing the object stream at the end of the try finishes the gzip trailer and closes the
    // filesystem stream.
    try(ObjectOutputStream oos = new ObjectOutputStream(
        new GZIPOutputStream(((StreamableFS)fs).getOutputStream(crawlDBFilePath)))) {
      oos.writeObject(maps);
      oos.flush();
    }
  }

  private void doFSOpen(String crawlDBFilePath) throws ClassNotFoundException, IOException {
    // The whole compressed file is read into memory before it is decompressed and deserialized.
    try(ObjectInputStream ois = new ObjectInputStream(
        new GZIPInputStream(
        new ByteArrayInputStream(
            fs.read(crawlDBFilePath))))) {
      maps = (HashMap<String, ConcurrentMap>) ois.readObject();
    }
  }

  @SuppressWarnings("resource")
  private void doFSClose(String crawlDBFilePath) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(baos));
    oos.writeObject(maps);
    // Closing before toByteArray finishes the gzip stream and writes its trailer; taking the bytes
    // earlier would store an incomplete file.
    oos.close();
    fs.write(crawlDBFilePath, baos.toByteArray(), true);
  }

  /**
   * Deletes all crawldb files in the #directory except the latest/active crawldb
   * file.
   *
   * @param mostRecentTimestamp timestamp of the latest/active crawldb file.
   *
   * @return a {@link List} of crawldb file-names that were delete or null, if
   *    there were none.
   *
   * @throws FSException If there is an issues performing FS operations. 
   */
  private List<String> deleteStaleCrawlDBs(long mostRecentTimestamp)
      throws FSException {
    String[] files = fs.getDirectoryListing(directory);
    List<String> deletedCrawlDBFiles = new ArrayList<>();

    // Null here, versus an empty list later, tells close() the listing itself was empty.
    if (null == files || files.length == 0) {
      return null;
    }

    Map<String, Long> crawlDBFilesAndTimeStamps =
        getAllCrawlDBFilesAndTimestamps(files);
    for (Map.Entry<String, Long> entry : crawlDBFilesAndTimeStamps.entrySet()) {
      // Strictly lower timestamps are deleted, so the current file and any with a higher timestamp
      // survive; lock files never match the format and are left alone.
      if (entry.getValue() < mostRecentTimestamp) {
        fs.delete(entry.getKey());
        deletedCrawlDBFiles.add(entry.getKey());
      }
    }

    return deletedCrawlDBFiles;
  }

  /**
   * Traverses through the #files array and returns the crawldb file-name of
   * the most recent (timestamp-wise) file. If the array is empty (or null), or
   * is absent of any acceptable crawldb files, a null is returned.
   *
   * @return the most recent crawldb file or null as noted earlier.
   *
   * @throws FSException if there are issues with FS operations.
   */
  private String getExistingCrawlDBFileName() throws FSException {
    String[] files = fs.getDirectoryListing(directory);

    // A null or empty listing means no crawldb to load.
    if (null == files || files.length == 0) {
      return null;
    }

    Map<String, Long> crawlDBFilesAndTimeStamps =
        getAllCrawlDBFilesAndTimestamps(files);

    String mostRecentFile = null;
    // Starting at 0 with a strict comparison means a file with timestamp 0 is never chosen,
    // matching open(String)'s rejection of it.
    long mostRecentTimestamp = 0;

    for (Map.Entry<String, Long> entry : crawlDBFilesAndTimeStamps.entrySet()) {
      if (entry.getValue() > mostRecentTimestamp) {
        mostRecentFile = entry.getKey();
        mostRecentTimestamp = entry.getValue();
      }
    }

    // Returned exactly as the listing gave it, and open(String) resolves it to an absolute path.
    return mostRecentFile;
  }

  /**
   * Extracts crawldb file-names and their associated timestamps in an
   * easy-to-access data-structure.
   *
   * @return a {@link Map} of crawldb files and their timestamps.
   */
  private Map<String, Long> getAllCrawlDBFilesAndTimestamps(String[] files)
      throws FSException {
    Map<String, Long> crawlDBFilesAndTimestamps = new HashMap<>();

    for (String file : files) {
      String fileName = fs.getName(file);
      // getBaseName and getExtension split at the last dot only: "crawldb.12345.bin.gz" gives
      // "crawldb.12345.bin" and "gz", while "crawldb.12345.lock" gives extension "lock" and is
      // rejected.
      String baseName = FilenameUtils.getBaseName(fileName);
      String ext = FilenameUtils.getExtension(fileName);

      // The extension is compared ignoring case, but the base-name pattern is case-sensitive.
      boolean matchesCrawldbFileFormat = baseName != null &&
          "gz".equalsIgnoreCase(ext) &&
          CRAWLDB_BASE_FILENAME_MATCH.matcher(baseName).matches();

      LOG.debug("Is " + fileName + " a valid crawldb format? " + matchesCrawldbFileFormat);
      if (matchesCrawldbFileFormat) {
        Matcher crawlDBFileTimestampMatcher =
            CRAWLDB_FILE_TIMESTAMP_CAPTURE.matcher(fileName);

        crawlDBFileTimestampMatcher.find();
        // The map is keyed by the listing entry, not the bare file name, so callers can pass the
        // key straight to fs.delete or open.
        crawlDBFilesAndTimestamps.put(file,
            Long.parseLong(crawlDBFileTimestampMatcher.group()));
      }
    }

    return crawlDBFilesAndTimestamps;
  }
}
