package crawler.crawldb;

/**
 * The crawl database is held by another crawl.
 */
public class StoreInUseException extends StoreException {

  /**
   * Carries only a message. No cause is ever attached through this constructor.
   */
  public StoreInUseException(String message) {
    super(message);
  }
}
