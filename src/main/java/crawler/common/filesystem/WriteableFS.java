/*
 * A file system that can also write and delete files.
 */
package crawler.common.filesystem;

public interface WriteableFS extends FS {

  void write(String path, byte[] bytes, boolean overwrite) throws FSException;

  void delete(String path) throws FSException;
}
