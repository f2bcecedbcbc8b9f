package crawler.common;

/**
 * Why an item could not be crawled, and in which step.
 */
public class CrawlItemException extends Exception {

  private static final long serialVersionUID = 1L;

  private final CrawlPhase phase;
  private final int componentNumber;

  public CrawlItemException(String message, CrawlPhase phase) {
    // Without a component number the exception records 0, the same value as the first component.
    this(message, null, phase, 0);
  }

  public CrawlItemException(String message, Throwable cause, CrawlPhase phase) {
    this(message, cause, phase, 0);
  }

  public CrawlItemException(String message, CrawlPhase phase, int componentNumber) {
    this(message, null, phase, componentNumber);
  }

  /**
   * All public constructors end here; the cause may be null.
   */
  private CrawlItemException(String message, Throwable cause, CrawlPhase phase, int componentNumber) {
    super(message, cause);
    this.phase = phase;
    this.componentNumber = componentNumber;
  }

  public CrawlPhase getPhase() {
    return phase;
  }

  /**
   * Which of the components of the phase (such as which emitter) failed.
   */
  public int getComponentNumber() {
    return componentNumber;
  }
}
