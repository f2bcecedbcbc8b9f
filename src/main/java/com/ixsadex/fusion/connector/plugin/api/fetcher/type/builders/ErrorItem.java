/*
 * Declares a chained builder that reports a failed item fetch with a message, retry policy and
 * metadata, finished by emit.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import java.util.function.Consumer;

/**
 * The failure of an item's fetch.
 */
public interface ErrorItem {

  interface Emitter {
    Emitter withError(String error);

    Emitter retryPolicy(Consumer<RetryPolicy> retryPolicy);

    Emitter metadata(Consumer<MapBuilder> metadata);

    void emit();
  }
}
