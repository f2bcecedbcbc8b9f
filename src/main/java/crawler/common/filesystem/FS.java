/*
 * Declares the file system the crawler reads from, plus the Metadata holder that getMetadata
 * fills. The implementations here take their settings in init, connect in open and release in
 * close, and shutdown closes them. Google Drive's lookups need open first, since its client is
 * built there. Each implementation sets the form of its path strings, and I/O failures are
 * reported as FSException.
 */
package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.util.Map;

/**
 * A file system that the crawler reads: paths, directories, files and their metadata.
 */
public interface FS extends AutoCloseable {

  /**
   * One metadata value of a file, with its type.
   */
  class Metadata {

    /**
     * The names of the metadata that file systems give.
     */
    public static class Keys {
      public static final String LAST_MODIFIED = "lastModified";
      public static final String LENGTH = "length";
      public static final String OWNER = "owner";
      public static final String GROUP = "group";
      public static final String PERMISSIONS = "permissions";
      public static final String PARENT = "parent";
      /**
       * The six standard keys; implementations may also put keys of their own, as the Google Drive
       * one does.
       */
      public static final String[] ALL = {LAST_MODIFIED, LENGTH, OWNER, GROUP, PERMISSIONS, PARENT};

      private Keys() {
      }
    }

    private final Object value;
    /**
     * The declared type, which can be broader than the value's class: a TreeSet is stored under
     * Set.class.
     */
    private final Class<?> type;

    public Metadata(Object value, Class<?> type) {
      this.value = value;
      this.type = type;
    }

    public Object getValue() {
      return value;
    }

    public Class<?> getType() {
      return type;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }
  }

  void init(CrawlConfig.View config) throws ComponentInitException;

  void shutdown();

  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;

  void open() throws FSException;

  @Override
  void close() throws FSException;

  boolean isOpen();

  String getFileSeparator();

  String getScheme();

  String getAbsolutePath(String path) throws FSException;

  boolean exists(String path) throws FSException;

  String getName(String path) throws FSException;

  String getParent(String path) throws FSException;

  boolean isDirectory(String path) throws FSException;

  String[] getDirectoryListing(String path) throws FSException;

  long getLastModified(String path) throws FSException;

  /**
   * Length as an int, while the LENGTH metadata holds a long.
   */
  int getLength(String path) throws FSException;

  Map<String, Metadata> getMetadata(String path) throws FSException;

  byte[] read(String path) throws FSException;

  void read(String path, byte[] buffer) throws FSException;
}
