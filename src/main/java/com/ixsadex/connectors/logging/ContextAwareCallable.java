/*
 * Wraps a Callable so its work runs with a fixed map of Log4j thread-context entries. The
 * try-with-resources block puts back the thread's previous values for those keys once
 * callWithContext returns or throws.
 */
package com.ixsadex.connectors.logging;

import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.CloseableThreadContext;

public abstract class ContextAwareCallable<T> implements Callable<T> {

  private Map<String, String> context;

  public ContextAwareCallable(Map<String, String> context) {
    this.context = context;
  }

  public abstract T callWithContext();

  @Override
  public T call() throws Exception {
    try (
        final CloseableThreadContext.Instance ctx = CloseableThreadContext.putAll(context)
    ) {
      return callWithContext();
    }
  }
}
