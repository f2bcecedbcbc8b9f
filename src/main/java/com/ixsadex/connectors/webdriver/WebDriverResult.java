/*
 * Holds an immutable snapshot of one browser visit: the current URL, the page source and an
 * optional screenshot. Constructors leave any field they do not take as null.
 */
package com.ixsadex.connectors.webdriver;

public class WebDriverResult {
  private final String source;
  private final String currentUrl;
  private final String screenshot;

  /**
   * Takes the URL first and the source second, the reverse of the field order.
   */
  public WebDriverResult(String currentUrl, String source) {
    this.currentUrl = currentUrl;
    this.source = source;
    this.screenshot = null;
  }

  public WebDriverResult(String currentUrl, String source, String screenshot) {
    this.currentUrl = currentUrl;
    this.source = source;
    this.screenshot = screenshot;
  }

  /**
   * Builds an empty result with every field null.
   */
  public WebDriverResult() {
    this.currentUrl = null;
    this.source = null;
    this.screenshot = null;
  }

  public String getSource() {
    return source;
  }

  public String getCurrentUrl() {
    return currentUrl;
  }

  public String getScreenshot() { return screenshot; }
}
