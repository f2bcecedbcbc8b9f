/*
 * Keeps crawl state as named hash maps inside one MapDB file database at "<directory>/data",
 * opened with transactions so that writes become durable only when persist() or close() commits
 * them. init only records the directory; open creates the directory and the database, and the map
 * methods, persist and close first check the opened flag through StoreUtils. Methods that touch
 * the database are synchronized on the instance, while isOpen reads a volatile flag without
 * locking. The info map is stored in the same database under a reserved name that getMapNames
 * hides. A main method offers read, loadtest and check command-line actions against such a
 * directory.
 */
package crawler.crawldb.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;
import crawler.common.DeleteItem;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;
import crawler.crawldb.StoreUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MapDB implementation of a Store.
 */
public class MapDBStore implements Store {

  /**
   * Configuration key read by init and validateConfig; names the directory in which open creates
   * the "data" database file.
   */
  @Property(
      type = Property.Type.STRING,
      defaultValue = ".",
      desc = "Crawldb directory")
  public static final String DIRECTORY_PROP = "directory";

  private static final Logger LOG = LoggerFactory.getLogger(MapDBStore.class);

  /**
   * Reserved map name for the info map; getMapNames strips it so callers see only crawl maps.
   */
  private static final String INFO_MAP_KEY = "infoMap";

  /**
   * Null until open(String) assigns it; every synchronized method after open reads it.
   */
  protected DB db;

  private String directory;

  /**
   * Volatile because isOpen is not synchronized and must still see the value written under the
   * lock by open or close.
   */
  private volatile boolean opened;

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    // Only records the path; nothing is checked or created until validateConfig or open runs.
    directory = config.getString(DIRECTORY_PROP);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void open() throws StoreException {
    StoreUtils.ensureUnopened(this);
    // The state check is repeated inside open(String), which does the real work.
    open(directory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void open(String path) throws StoreException {
    StoreUtils.ensureUnopened(this);
    File p = new File(path);
    // A missing directory is created with its parents; only a failed mkdirs on a missing path is
    // an error.
    if (!p.exists() && !p.mkdirs()) {
      throw new StoreException("Unable to create the crawldb directory: " + path);
    }

    // The database file is always named "data" inside the directory, the same name main's read
    // action looks for.
    p = new File(p, "data");
    if (p.exists()) {
      LOG.info("Reading crawldb at {}...", p.getAbsolutePath());
    }
    // With transactionEnable, changes stay pending until db.commit(); closeOnJvmShutdown registers
    // a shutdown hook that closes the database if the process exits while it is still open.
    db = DBMaker.fileDB(p).closeOnJvmShutdown().fileChannelEnable().transactionEnable().make();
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
    // The names are copied so that removing the info key changes only the returned set, not the
    // database's own view.
    Set<String> mapNames = new HashSet<>(db.getAll().keySet());
    mapNames.remove(INFO_MAP_KEY);
    return mapNames;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized ConcurrentMap<String, Object> getInfoMap() throws StoreException {
    StoreUtils.ensureOpened(this);
    return getMap(INFO_MAP_KEY);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized ConcurrentMap<String, Object> putInfoMap(Map<String, Object> newInfoMap) throws StoreException {
    StoreUtils.ensureOpened(this);
    // A null argument empties the info map instead of writing new entries, and the caller gets
    // null back.
    if (null == newInfoMap) {
      removeMap(INFO_MAP_KEY);
      return null;
    }
    // makeNewMap empties any previous info map first, so the result holds exactly the given
    // entries rather than a merge with old ones.
    ConcurrentMap<String, Object> m = makeNewMap(INFO_MAP_KEY);
    m.putAll(newInfoMap);
    return m;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean hasMap(String name) throws StoreException {
    StoreUtils.ensureOpened(this);
    return db.exists(name);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public synchronized <K, V> ConcurrentMap<K, V> makeNewMap(String name)
      throws StoreException {
    StoreUtils.ensureOpened(this);

    // An existing map of the same name is emptied first, so the result is always empty and
    // createOrOpen never hands back old entries.
    if (db.exists(name)) {
      removeMap(name);
    }
    // Keys use MapDB's string serializer and values use Java serialization, so callers need String
    // keys and Serializable values whatever K and V say; counterEnable keeps an entry count for
    // size().
    return (ConcurrentMap<K, V>) db.hashMap(name, Serializer.STRING, Serializer.JAVA).counterEnable().createOrOpen();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized <K, V> ConcurrentMap<K, V> getMap(String name)
      throws StoreException {
    StoreUtils.ensureOpened(this);
    // The unchecked result is whatever object MapDB holds under that name, cast to the caller's
    // inferred types.
    return db.get(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void removeMap(String name) throws StoreException {
    StoreUtils.ensureOpened(this);
    // Clearing the map's entries alone does not free disk space; compact() rewrites the store
    // to reclaim it.
    Object m = db.get(name);
    // The instanceof test also skips the clear when the name has no stored object.
    if (m instanceof Map) {
      ((Map<?, ?>) m).clear();
    }
    // Compaction runs on every removal, including each makeNewMap over an existing name and each
    // putInfoMap.
    db.getStore().compact();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void persist() throws StoreException {
    StoreUtils.ensureOpened(this);
    // Commits every change made since open or the previous commit; nothing earlier is durable.
    db.commit();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void close() throws StoreException {
    StoreUtils.ensureOpened(this);
    // The flag is cleared before any work, so after a failed close the store already reports
    // closed and shutdown will not try again.
    opened = false;

    try {
      LOG.info("Committing the file changes to the crawldb...");
      db.commit();

      LOG.info("Compacting the crawl db...");
      db.getStore().compact();

      LOG.info("Closing the crawl db...");
      db.close();
    } catch (Throwable t) {
      // Any Throwable from commit, compact or close, errors included, surfaces as a StoreException
      // carrying its message.
      throw new StoreException("Failed to properly close crawl db - " + t.getMessage(), t.getCause());
    }

    LOG.info("Closed the crawldb");
  }

  @Override
  public String toString() {
    try {
      StoreUtils.ensureOpened(this);
      // When the store is closed, ensureOpened throws and the default Object representation is
      // returned after a warning.
      return StoreUtils.storeToString(this);
    } catch (StoreException e) {
      LOG.warn("Failed to retrieve Store info", e);
      return super.toString();
    }
  }

  @Override
  public void validateConfig(CrawlConfig.View testConfig)
      throws CrawlConfigException {
    // Unlike open, which creates the directory, validation requires it to exist already and to be
    // a directory.
    File dir = new File(testConfig.getString(DIRECTORY_PROP));
    if (!dir.exists()) {
      throw new CrawlConfigException(DIRECTORY_PROP, "Non-existent directory specified: " + dir.getAbsolutePath());
    }

    if (!dir.isDirectory()) {
      throw new CrawlConfigException(DIRECTORY_PROP, "Non-directory specified: " + dir.getAbsolutePath());
    }
  }

  @Override
  public synchronized void shutdown() {
    // Only an open store is closed; a close failure is logged so shutdown itself never throws.
    if (isOpen()) {
      try {
        close();
      } catch (StoreException e) {
        LOG.warn("Failed to close the crawldb", e);
      }
    }
  }

  /**
   * For testing
   */
  @VisibleForTesting
  void setDirectory(final String directory) {
    this.directory = directory;
  }

  public static void main(String[] args) throws Exception {

    // args[0] selects the action; args[1] is the crawldb directory in every action.
    String action = args[0];
    if ("read".equals(action)) {
      String mapDBFolder = args[1];
      final File crawlDbFile = new File(mapDBFolder + File.separator + "data");
      // Opens the "data" file directly, without the transaction setting or the opened-state checks
      // the instance methods use.
      final DB db = DBMaker.fileDB(crawlDbFile).make();
      db.getAllNames().forEach(s -> {
        switch (s) {
          case "DELETED_MAP": {
            final HTreeMap<String, DeleteItem> deletedItemHTreeMap = db
                .hashMap(s, Serializer.STRING, Serializer.JAVA)
                .createOrOpen();
            System.out.println(crawlDbFile.getAbsolutePath() + " " + s + " = " + deletedItemHTreeMap.size());
            for (DeleteItem ci : deletedItemHTreeMap.values()) {
              System.out.println(ci);
            }
            break;
          }
          case "CANDIDATES_MAP":
          case "ERRORS_MAP":
          case "FINISHED_MAP": {
            final HTreeMap<String, CrawlItem> crawlItemHTreeMap = db
                .hashMap(s, Serializer.STRING, Serializer.JAVA)
                .createOrOpen();
            System.out.println(crawlDbFile.getAbsolutePath() + " " + s + " = " + crawlItemHTreeMap.size());
            for (CrawlItem ci : crawlItemHTreeMap.values()) {
              System.out.println(ci);
            }
            break;
          }
          // Other names, including the info map, are skipped without output.
          default:
        }
      });
      db.close();
    } else if ("loadtest".equals(action)) {
      final File crawlDbDir = new File(args[1]);
      // loadtest builds a temporary store, fills "CandidatesMap" with args[2] items, committing
      // every args[3] items, then closes it and deletes the directory.
      crawlDbDir.mkdir();
      try {
        MapDBStore mapDBStore = new MapDBStore();
        mapDBStore.setDirectory(crawlDbDir.getAbsolutePath());
        mapDBStore.open();
        try {
          ConcurrentMap<String, CrawlItem> candidateItemsMap = mapDBStore.makeNewMap("CandidatesMap");
          int candidateItemsSize = Integer.parseInt(args[2]);
          long commitAfterItems = Long.parseLong(args[3]);
          for (int i = 0; i < candidateItemsSize; i++) {
            // Because the test is made before the put, commits happen at i = 0, 10, 20 for args[3]
            // = 10; the first one commits only the empty new map, and an args[3] of 0 makes this
            // modulo throw ArithmeticException.
            if (i % commitAfterItems == 0) {
              mapDBStore.persist();
              System.out.format("On item %d\n", i);
            }
            // Each item gets the ID "item_<i>" and its index as the batch ID.
            CrawlItem ci = new CrawlItem("item_" + i, null);
            ci.setBatchID(i);
            candidateItemsMap.put(ci.getID(), ci);
          }
        } finally {
          mapDBStore.close();
        }
      } finally {
        try {
          // Runs even when open or the load fails, so the test directory is removed in every case
          // where deletion succeeds.
          FileUtils.deleteDirectory(crawlDbDir);
        } catch (IOException e) {
          LOG.error("Could not delete crawlDB", crawlDbDir);
        }
      }
    } else if ("check".equals(action)) {
      // check reopens an existing store through the normal open path and times a full pass over
      // the values of "CandidatesMap".
      final File crawlDbDir = new File(args[1]);
      MapDBStore mapDBStore = new MapDBStore();
      mapDBStore.setDirectory(crawlDbDir.getAbsolutePath());
      mapDBStore.open();
      System.out.println("Opened mapdb " + crawlDbDir.getAbsolutePath());
      try {
        ConcurrentMap<String, CrawlItem> candidateItemsMap = mapDBStore.getMap("CandidatesMap");
        if (candidateItemsMap == null) {
          System.err.println("No candidates map.");
          // Exiting here skips the finally block's close; the database was opened with
          // closeOnJvmShutdown.
          System.exit(1);
        }
        int candidateItemsMapIdx = 0;
        long candidateItemsMapSize = candidateItemsMap.size();
        System.out.println("candidateItemsMapSize = " + candidateItemsMapSize);
        Stopwatch stopwatch = Stopwatch.createStarted();
        for (CrawlItem ci : candidateItemsMap.values()) {
          // The post-increment tests the index before counting, so lines print for the 1st,
          // 10001st, 20001st item and so on, showing 1, 10001, 20001.
          if (candidateItemsMapIdx++ % 10000 == 0) {
            System.out
                .format("Iterating candidate item %s out of %s\n", candidateItemsMapIdx, candidateItemsMapSize);
          }
        }
        // Stopwatch.elapsed in SECONDS truncates, so a pass under one second reports 0.
        System.out.format("Took %s seconds to parse map", stopwatch.elapsed(TimeUnit.SECONDS));
      } finally {
        mapDBStore.close();
      }
    }
  }
}
