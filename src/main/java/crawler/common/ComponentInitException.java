package crawler.common;

/**
 * A component of the crawler could not be created or set up.
 */
public class ComponentInitException extends Exception {

  public ComponentInitException(String message) {
    super(message);
  }

  /**
   * Keeps the cause, so the underlying failure stays in the stack trace.
   */
  public ComponentInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
