/*
 * Turns one embedded content into a fetch result. The constructor builds a child crawl item under
 * the container's fetched id, one level deeper, with the container's last-modified time, marked as
 * fetched. It then fills in container metadata that the content lacks. The other methods delegate
 * to that item.
 */
package crawler.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The fetch of one item of a container. It keeps its own crawl item, a child of the container's.
 */
public class EmbeddedFetchItem extends FetchItem {

  /**
   * The serial version follows the current major version, so Java serialization rejects items
   * written under another major version.
   */
  private static final long serialVersionUID = Version.CURRENT.getMajorVersion();

  private final CrawlItem item;
  private final boolean integerID;

  public EmbeddedFetchItem(EmbeddedContentContainer container, EmbeddedContent content, long fetchedDate) {
    item = new CrawlItem(content.getID(), container.getContainerFetchedID());
    item.setDepth(container.getContainerDepth() + 1);
    item.setLastModified(container.getContainerLastModified());
    item.setFetchedDate(fetchedDate);
    item.setFetched(true);
    Content c = content.toContent();
    // Container metadata only fills gaps: a field the embedded content already has keeps its own
    // value.
    if (container.hasContainerMetadata()) {
      container.getContainerMetadata().forEach((key, value) -> {
        if (!c.hasField(key)) {
          c.set(key, value);
        }
      });
    }
    item.setContent(c);
    integerID = content.isIntegerID();
  }

  public boolean isIntegerID() {
    return integerID;
  }

  @Override
  public CrawlItem getCrawlItem() {
    return item;
  }

  @Override
  public String getID() {
    return item.getID();
  }

  @Override
  public boolean isError() {
    return item.isError();
  }

  @Override
  public void setError(CrawlItemException e) {
    item.setError(e);
  }

  @Override
  public boolean isDiscarded() {
    return item.isDiscarded();
  }

  @Override
  public void discard(String discardMessage, AtomicLong counter) {
    // The counter grows only on the first discard, so discarding an item twice counts it once.
    if (!isDiscarded()) {
      counter.incrementAndGet();
    }
    item.discard(discardMessage);
  }

  @Override
  public int hashCode() {
    return item.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EmbeddedFetchItem && item.equals(((EmbeddedFetchItem) o).item);
  }

  @Override
  public String toString() {
    return item.toString();
  }
}
