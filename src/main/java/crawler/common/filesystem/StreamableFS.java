/*
 * Builds both read methods on getInputStream, closing the stream each time.
 */
package crawler.common.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamableFS extends FS {

  InputStream getInputStream(String path) throws FSException;

  OutputStream getOutputStream(String path) throws FSException;

  /**
   * The whole file.
   */
  @Override
  default byte[] read(String path) throws FSException {
    try (InputStream in = getInputStream(path)) {
      return in.readAllBytes();
    } catch (IOException e) {
      throw new FSException("Failed to read " + path, e);
    }
  }

  /**
   * Fills the buffer from the start of the file.
   */
  @Override
  default void read(String path, byte[] buffer) throws FSException {
    try (InputStream in = getInputStream(path)) {
      // readNBytes stops at end of file, so with a short file the buffer's tail keeps its old
      // bytes, and a longer file is cut at the buffer's length.
      in.readNBytes(buffer, 0, buffer.length);
    } catch (IOException e) {
      throw new FSException("Failed to read " + path, e);
    }
  }
}
