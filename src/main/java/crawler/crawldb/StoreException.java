/*
 * Checked exception for store failures, with or without an underlying cause.
 */
package crawler.crawldb;

public class StoreException extends Exception {

  public StoreException(String message) {
    super(message);
  }

  public StoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
