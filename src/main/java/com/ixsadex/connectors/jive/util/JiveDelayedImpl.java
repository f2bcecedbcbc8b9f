/*
 * Implements Delayed so an object falls due a fixed number of milliseconds after it is built.
 * getDelay reports the time left, and compareTo orders objects by due time.
 */
package com.ixsadex.connectors.jive.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class JiveDelayedImpl implements Delayed {

  private long start;
  private long delay;

  public JiveDelayedImpl(long delay) {
    start = System.currentTimeMillis() + delay;
    this.delay = delay;
  }

  @Override
  public long getDelay(TimeUnit unit) {
    return unit.convert(start - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public int compareTo(Delayed o) {
    // Both objects must be JiveDelayedImpl, because the cast is unchecked. The earlier absolute
    // due time sorts first.
    if (this.start < ((JiveDelayedImpl) o).start) {
      return -1;
    }
    else if (this.start > ((JiveDelayedImpl) o).start) {
      return 1;
    }
    return 0;
  }

}
