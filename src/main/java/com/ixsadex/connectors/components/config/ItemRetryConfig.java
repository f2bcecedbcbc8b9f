/*
 * Configuration schema for per-item retry: a connector whose properties type implements this
 * interface gets retry enabled in EmitterConfig, which reads both values below.
 */
package com.ixsadex.connectors.components.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface ItemRetryConfig extends Model {
  @SchemaAnnotations.Property
  Properties itemRetryProperties();

  @SchemaAnnotations.ObjectSchema(
      title = "Item Retry Settings",
      description = "Options to configure the retry operation for items."
  )
  interface Properties extends Model {
    /**
     * Declared default 3, allowed 0 to 20; 0 still turns the retry policy on, but with a maximum
     * of 0 retries.
     */
    @SchemaAnnotations.Property(
        title = "Max retry attempts",
        description = "The maximum number of attempts for a failed item",
        order = 1
    )
    @SchemaAnnotations.NumberSchema(
        defaultValue = 3,
        minimum = 0,
        maximum = 20
    )
    Integer maxRetries();

    /**
     * Declared default 30 seconds, allowed 1 to 600; EmitterConfig widens it to a long.
     */
    @SchemaAnnotations.Property(
        title = "Retry delay",
        description = "The amount of time, in seconds, before process again a failed item",
        order = 2
    )
    @SchemaAnnotations.NumberSchema(
        defaultValue = 30,
        minimum = 1,
        maximum = 600
    )
    Integer retryDelayInSeconds();
  }
}
