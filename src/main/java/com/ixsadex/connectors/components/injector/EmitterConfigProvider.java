/*
 * Builds one EmitterConfig at construction from the connector config and returns that same
 * instance from every get call. Retries are switched on only when the config's properties carry
 * item-retry settings, whose max retries and delay are copied into the builder.
 */
package com.ixsadex.connectors.components.injector;

import com.ixsadex.connectors.components.config.ItemRetryConfig;
import com.ixsadex.connectors.components.processor.EmitterConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emitter config provider of {@link EmitterConfig}
 *
 *
 */
public class EmitterConfigProvider implements Provider<EmitterConfig> {

  private static final Logger logger = LoggerFactory.getLogger(EmitterConfigProvider.class);

  private final EmitterConfig emitterConfig;

  public EmitterConfigProvider(final ConnectorConfig<?> config) {
    // A null config, or properties that are null or not an ItemRetryConfig, fail this test and go
    // to the else branch, which gives retries off with zero count and zero delay.
    if (config != null && config.properties() instanceof ItemRetryConfig) {
      final ItemRetryConfig.Properties properties = ((ItemRetryConfig) config.properties()).itemRetryProperties();
      this.emitterConfig = EmitterConfig.builder().maxRetries(properties.maxRetries())
          .retryDelayInSeconds(properties.retryDelayInSeconds().intValue()).retryPolicyEnabled(true).build();
      logger.debug("Items will be retried using config={}", emitterConfig);
    } else {
      this.emitterConfig = EmitterConfig.builder().retryPolicyEnabled(false).build();
      logger.warn("ItemRetry properties not found, items will not be retried");
    }
  }

  @Override
  public EmitterConfig get() {
    return emitterConfig;
  }
}
