/*
 * Builds consumer workers. Every worker receives the same two helper instances plus the running
 * flag passed by the caller.
 */
package com.ixsadex.connectors.jive.consumer;

import com.ixsadex.connectors.jive.helper.JiveClientHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class JiveConsumerFactory {
  private JiveConsumerHelper helper;
  private JiveClientHelper clientHelper;

  public JiveConsumerFactory(JiveConsumerHelper helper, JiveClientHelper clientHelper) {
    this.helper = helper;
    this.clientHelper = clientHelper;
  }

  public JiveConsumerWorker build(AtomicBoolean running) {
    return new JiveConsumerWorker(helper, clientHelper, running);
  }
}
