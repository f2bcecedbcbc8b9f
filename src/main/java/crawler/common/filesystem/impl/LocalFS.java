/*
 * Serves the local disk through java.io.File and java.nio.file, turning each path, plain or a
 * file: URI, into a File first. There is no connection: open and close only flip a flag and init
 * does nothing, so the calls work regardless of that flag. Listings return sorted absolute paths,
 * each of which is itself a valid path for further calls, and writes create missing parent
 * directories.
 */
package crawler.common.filesystem.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.StreamableFS;
import crawler.common.filesystem.WriteableFS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The local file system. Paths are plain paths or file: URIs; listings give absolute paths.
 */
public class LocalFS implements WriteableFS, StreamableFS {

  public static final String SCHEME = "file";

  private volatile boolean open;

  @Override
  public void init(CrawlConfig.View config) {
  }

  @Override
  public void shutdown() {
    open = false;
  }

  @Override
  public void validateConfig(CrawlConfig.View config) {
  }

  @Override
  public void open() {
    open = true;
  }

  @Override
  public void close() {
    open = false;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public String getFileSeparator() {
    return File.separator;
  }

  @Override
  public String getScheme() {
    return SCHEME;
  }

  protected File file(String path) {
    if (path.startsWith(SCHEME + ":")) {
      return new File(URI.create(path));
    }
    // Relative paths resolve against the working directory when made absolute.
    return new File(path);
  }

  @Override
  public String getAbsolutePath(String path) {
    return file(path).getAbsolutePath();
  }

  @Override
  public boolean exists(String path) {
    return file(path).exists();
  }

  @Override
  public String getName(String path) {
    return file(path).getName();
  }

  @Override
  public String getParent(String path) {
    // Made absolute first, so "a.txt" yields the working directory rather than null.
    return file(path).getAbsoluteFile().getParent();
  }

  @Override
  public boolean isDirectory(String path) {
    return file(path).isDirectory();
  }

  @Override
  public String[] getDirectoryListing(String path) {
    File[] files = file(path).listFiles();
    if (null == files) {
      // Null, not an empty array, when the path is not a directory or cannot be read, as listFiles
      // returns then.
      return null;
    }
    // Sorting gives each crawl the same order.
    return Arrays.stream(files).map(File::getAbsolutePath).sorted().toArray(String[]::new);
  }

  @Override
  public long getLastModified(String path) {
    return file(path).lastModified();
  }

  @Override
  public int getLength(String path) {
    // Capped, since the interface returns an int: a 3 GiB file reports 2147483647, while LENGTH in
    // getMetadata keeps the full long.
    return (int) Math.min(Integer.MAX_VALUE, file(path).length());
  }

  /**
   * Last-modified date, length and parent, and the owner, group and permissions where the file
   * system keeps them.
   */
  @Override
  public Map<String, FS.Metadata> getMetadata(String path) throws FSException {
    File f = file(path);
    Map<String, FS.Metadata> metadata = new LinkedHashMap<>();
    metadata.put(FS.Metadata.Keys.LAST_MODIFIED, new FS.Metadata(new Date(f.lastModified()), Date.class));
    metadata.put(FS.Metadata.Keys.LENGTH, new FS.Metadata(f.length(), Long.class));
    metadata.put(FS.Metadata.Keys.PARENT, new FS.Metadata(getParent(path), String.class));
    try {
      // NOFOLLOW_LINKS reads a symbolic link's own owner and permissions rather than its target's.
      PosixFileAttributes attributes = Files.readAttributes(f.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      metadata.put(FS.Metadata.Keys.OWNER, new FS.Metadata(attributes.owner().getName(), String.class));
      metadata.put(FS.Metadata.Keys.GROUP, new FS.Metadata(attributes.group().getName(), String.class));
      metadata.put(FS.Metadata.Keys.PERMISSIONS,
          new FS.Metadata(PosixFilePermissions.toString(attributes.permissions()), String.class));
    } catch (UnsupportedOperationException e) {
      // Without POSIX attributes, as on Windows, the map keeps just the first three keys.
      return metadata;
    } catch (IOException e) {
      throw new FSException("Failed to read the attributes of " + path, e);
    }
    return metadata;
  }

  @Override
  public byte[] read(String path) throws FSException {
    try {
      // Reads through Files instead of the stream default of StreamableFS.
      return Files.readAllBytes(file(path).toPath());
    } catch (IOException e) {
      throw new FSException("Failed to read " + path, e);
    }
  }

  @Override
  public void write(String path, byte[] bytes, boolean overwrite) throws FSException {
    Path p = file(path).toPath();
    try {
      // Parents are created first so that writing into a new directory works.
      Files.createDirectories(p.toAbsolutePath().getParent());
      if (overwrite) {
        Files.write(p, bytes);
      } else {
        // CREATE_NEW makes the write fail with FileAlreadyExistsException, wrapped as FSException,
        // when the file is already there; the overwrite branch creates or truncates it.
        Files.write(p, bytes, StandardOpenOption.CREATE_NEW);
      }
    } catch (IOException e) {
      throw new FSException("Failed to write " + path, e);
    }
  }

  @Override
  public void delete(String path) throws FSException {
    try {
      // A missing path is not an error; a non-empty directory fails and throws.
      Files.deleteIfExists(file(path).toPath());
    } catch (IOException e) {
      throw new FSException("Failed to delete " + path, e);
    }
  }

  @Override
  public InputStream getInputStream(String path) throws FSException {
    try {
      return Files.newInputStream(file(path).toPath());
    } catch (IOException e) {
      throw new FSException("Failed to open " + path, e);
    }
  }

  @Override
  public OutputStream getOutputStream(String path) throws FSException {
    try {
      Files.createDirectories(file(path).toPath().toAbsolutePath().getParent());
      // Default options create the file or truncate an existing one; the caller closes the stream.
      return Files.newOutputStream(file(path).toPath());
    } catch (IOException e) {
      throw new FSException("Failed to open " + path + " for writing", e);
    }
  }
}
