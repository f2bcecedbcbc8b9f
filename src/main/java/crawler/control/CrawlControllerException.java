/*
 * A checked exception for failed start, stop and abort calls on a crawl controller, with an
 * optional cause.
 */
package crawler.control;

public class CrawlControllerException extends Exception {

  public CrawlControllerException(String message) {
    super(message);
  }

  public CrawlControllerException(String message, Throwable cause) {
    super(message, cause);
  }
}
