/*
 * Reads the per-item retry settings out of the connector configuration for TypedEmitter. Retry is
 * enabled only when the configuration's properties implement ItemRetryConfig; a null configuration
 * or any other properties type disables it and leaves both values at zero.
 */
package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.config.ItemRetryConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import javax.inject.Inject;

public class EmitterConfig {
  private final boolean retryPolicyEnabled;
  private final int maxRetries;
  private final long retryDelaySeconds;

  @Inject
  public EmitterConfig(ConnectorConfig config) {
    if (config != null && config.properties() instanceof ItemRetryConfig) {
      final ItemRetryConfig itemRetryConfig = (ItemRetryConfig) config.properties();
      maxRetries = itemRetryConfig.itemRetryProperties().maxRetries();
      // Values come from ItemRetryConfig.Properties, whose schema declares 0 to 20 retries and 1
      // to 600 seconds.
      retryDelaySeconds = itemRetryConfig.itemRetryProperties().retryDelayInSeconds();
      retryPolicyEnabled = true;
    } else {
      maxRetries = 0;
      retryDelaySeconds = 0;
      retryPolicyEnabled = false;
    }
  }

  public int maxRetries() {
    return maxRetries;
  }

  public long retryDelaySeconds() {
    return retryDelaySeconds;
  }

  public boolean isRetryPolicyEnabled() {
    return retryPolicyEnabled;
  }
}
