package com.ixsadex.connectors.logging;

import java.util.Map;

import org.apache.logging.log4j.CloseableThreadContext;

/**
 * A simply abstract Thread implementation which automatically preserves the log MDC context
 */
public abstract class ContextAwareThread extends Thread {

  private Map<String, String> context;

  public ContextAwareThread(Map<String, String> context) {
    this.context = context;
  }

  public abstract void runWithContext();

  @Override
  public void run() {

    // The context entries are added to the Log4j thread context only for the body and removed when
    // the block closes, even if runWithContext throws.
    try (CloseableThreadContext.Instance ctx = CloseableThreadContext.putAll(context)) {
      runWithContext();
    }
  }
}
