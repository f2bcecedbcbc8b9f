/*
 * The Runnable counterpart of the callable wrapper: run adds the stored map to the Log4j thread
 * context and calls runWithContext. It restores the prior entries when the block exits, even on an
 * exception.
 */
package com.ixsadex.connectors.logging;

import java.util.Map;

import org.apache.logging.log4j.CloseableThreadContext;

public abstract class ContextAwareRunnable implements Runnable {
  private Map<String, String> context;

  public ContextAwareRunnable(Map<String, String> context) {
    this.context = context;
  }

  public abstract void runWithContext();

  @Override
  public void run() {
    try (
        final CloseableThreadContext.Instance ctx = CloseableThreadContext.putAll(context)
    ) {
      runWithContext();
    }
  }

}
