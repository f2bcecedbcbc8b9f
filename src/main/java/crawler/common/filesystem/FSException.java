/*
 * Failure of a file-system call; being an IOException, it fits I/O catch blocks.
 */
package crawler.common.filesystem;

import java.io.IOException;

public class FSException extends IOException {

  public FSException(String message) {
    super(message);
  }

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }
}
