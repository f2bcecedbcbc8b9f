package crawler.common.config;

/**
 * A configuration property or its default could not be read.
 */
public class PropertyException extends Exception {

  /**
   * Wraps the failure of reading a property or parsing its default.
   */
  public PropertyException(String message, Throwable cause) {
    super(message, cause);
  }
}
