/*
 * Immutable retry settings: whether retries are on, the maximum retry count and the delay in
 * seconds. Instances come from a mutable Builder whose defaults are off, 0 and 0, so a bare
 * builder().build() disables retries.
 */
package com.ixsadex.connectors.components.processor;

import com.google.common.base.MoreObjects;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

/**
 * Configures some of the {@link TypedEmitter} options.
 *
 *
 */
public class EmitterConfig {

  private final boolean retryPolicyEnabled;
  private final int maxRetries;
  private final long retryDelayInSeconds;

  @Deprecated
  public EmitterConfig(final ConnectorConfig config) {
    this.maxRetries = 0;
    this.retryDelayInSeconds = 0;
    this.retryPolicyEnabled = false;
  }

  /**
   * Values are copied from the builder when build runs, so changing the builder afterwards leaves
   * this instance unchanged, and one builder can build several configs.
   */
  private EmitterConfig(Builder builder) {
    this.retryPolicyEnabled = builder.retryPolicyEnabled;
    this.maxRetries = builder.maxRetries;
    this.retryDelayInSeconds = builder.retryDelayInSeconds;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int maxRetries() {
    return maxRetries;
  }

  public long retryDelayInSeconds() {
    return retryDelayInSeconds;
  }

  public boolean isRetryPolicyEnabled() {
    return retryPolicyEnabled;
  }

  public static class Builder {

    private boolean retryPolicyEnabled = false;
    private int maxRetries = 0;
    private long retryDelayInSeconds = 0;

    public Builder retryPolicyEnabled(boolean retryPolicyEnabled) {
      this.retryPolicyEnabled = retryPolicyEnabled;
      return this;
    }

    public Builder maxRetries(int maxRetries) {
      this.maxRetries = maxRetries;
      return this;
    }

    public Builder retryDelayInSeconds(long retryDelayInSeconds) {
      this.retryDelayInSeconds = retryDelayInSeconds;
      return this;
    }

    public EmitterConfig build() {
      return new EmitterConfig(this);
    }
  }

  @Override
  public String toString() {
    // With retries on, 3 retries and a 10 second delay this gives
    // EmitterConfig{retryPolicyEnabled=true, maxRetries=3, retryDelayInSeconds=10}.
    return MoreObjects.toStringHelper(this).add("retryPolicyEnabled", retryPolicyEnabled).add("maxRetries", maxRetries)
        .add("retryDelayInSeconds", retryDelayInSeconds).toString();
  }
}
