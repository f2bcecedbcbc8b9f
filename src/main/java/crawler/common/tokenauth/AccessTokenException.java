package crawler.common.tokenauth;

/**
 * An access token could not be had.
 */
public class AccessTokenException extends RuntimeException {

  /**
   * Unchecked, so token lookups need no throws clause at call sites.
   */
  public AccessTokenException(String message) {
    super(message);
  }

  public AccessTokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
