/*
 * Holds one item's record between runs. Its timestamp and document count are fixed at
 * construction, and the fetched flag, byte size and fetch time are set once the item is processed.
 * It is Serializable so the record can be stored.
 */
package com.ixsadex.connectors.fetcher;

import java.io.Serializable;
import java.util.Set;

/**
 * What the connector database remembers of one fetched item between runs.
 */
public class FetchItem implements Serializable {

  /**
   * A fixed serialVersionUID lets stored items be read back after compatible changes to the class.
   */
  private static final long serialVersionUID = 1L;

  private final String timestamp;
  private final int docsCount;
  private boolean fetched;
  private boolean discarded;
  private String fetchedUri;
  private Set<String> outlinks;
  private String exception;
  private long byteSize;
  private long fetchTime;

  public FetchItem(String timestamp, int docsCount) {
    this.timestamp = timestamp;
    this.docsCount = docsCount;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public int getDocsCount() {
    return docsCount;
  }

  public boolean isFetched() {
    return fetched;
  }

  public void setFetched(boolean fetched) {
    this.fetched = fetched;
  }

  public boolean isDiscarded() {
    return discarded;
  }

  public String getFetchedUri() {
    return fetchedUri;
  }

  public Set<String> getOutlinks() {
    return outlinks;
  }

  public String getException() {
    return exception;
  }

  public void setByteSize(long byteSize) {
    this.byteSize = byteSize;
  }

  public void setFetchTime(long fetchTime) {
    this.fetchTime = fetchTime;
  }

  @Override
  public String toString() {
    // Leaves out the discarded flag, fetched URI, outlinks and exception.
    return "FetchItem [timestamp=" + timestamp + ", docsCount=" + docsCount + ", fetched=" + fetched
        + ", byteSize=" + byteSize + ", fetchTime=" + fetchTime + "]";
  }
}
