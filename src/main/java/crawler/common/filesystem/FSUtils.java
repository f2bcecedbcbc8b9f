package crawler.common.filesystem;

/**
 * Helpers for the paths of file systems.
 */
public class FSUtils {

  private FSUtils() {
  }

  /**
   * The path without its "scheme://" prefix, when it has that one.
   */
  public static String removeScheme(String path, String scheme) {
    String prefix = scheme + "://";
    return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
  }
}
