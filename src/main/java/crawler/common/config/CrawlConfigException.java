/*
 * Carries invalid configuration values as property-to-message pairs, so one exception can report a
 * single bad property or all those found at once.
 */
package crawler.common.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration properties with invalid values, each with its message.
 */
public class CrawlConfigException extends Exception {

  private final Map<String, String> propertyToMessage;

  public CrawlConfigException(String property, String message) {
    this(property, message, null);
  }

  public CrawlConfigException(String property, String message, Throwable cause) {
    super(property + ": " + message, cause);
    this.propertyToMessage = Collections.singletonMap(property, message);
  }

  public CrawlConfigException(Map<String, String> propertyToMessage) {
    super(String.valueOf(propertyToMessage));
    // The copy keeps the caller's order, and the message is the map's string form.
    this.propertyToMessage = new LinkedHashMap<>(propertyToMessage);
  }

  public Map<String, String> getPropertyToMessageMap() {
    return propertyToMessage;
  }
}
