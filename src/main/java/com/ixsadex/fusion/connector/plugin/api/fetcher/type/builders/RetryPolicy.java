package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

/**
 * How often, and after how long, the host fetches again an item whose fetch failed.
 */
public class RetryPolicy {

  /**
   * Unset fields stay 0, meaning no retries and no delay.
   */
  private int maxRetries;
  private long delayInSeconds;

  public int getMaxRetries() {
    return maxRetries;
  }

  public void setMaxRetries(int maxRetries) {
    this.maxRetries = maxRetries;
  }

  public long getDelayInSeconds() {
    return delayInSeconds;
  }

  public void setDelayInSeconds(long delayInSeconds) {
    this.delayInSeconds = delayInSeconds;
  }
}
