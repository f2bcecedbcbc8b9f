package crawler.common;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A representation of a fetched item. This class is a wrapper for
 * {@link CrawlItem}.
 */
public class FetchItem implements Serializable {
  
  /**
   * Shares the major-version serial ID with CrawlItem, so both classes must be read by the same
   * major version.
   */
  public static final long serialVersionUID = Version.CURRENT.getMajorVersion();
  
  private static final transient Logger LOG = LoggerFactory.getLogger(FetchItem.class);
  
  private String fetchedID;
  private Set<String> links;
  private Map<String, String> linksMap;
  private boolean deleted;
  /* Set when the item is deleted via deleteKeepLinks() */
  private boolean keepLinks;
  
  private CrawlItem ci;
  
  public FetchItem(CrawlItem ci) {
    this.ci = ci;
  }
  
  /**
   * Leaves ci null, so any delegating method throws NullPointerException until a crawl item is
   * supplied.
   */
  FetchItem() {
    // Do nothing
  }
  
  /* ----------------------------------- Public Methods -------------------------------------- */
  
  /**
   * Delete this item (and its embedded children).
   * 
   * @param deleteByField The name of the field to look for when deleting this item
   */
  public void delete(String deleteByField) {
    deleted = true;
    ci.setDeleteByField(deleteByField);
  }
  
  /**
   * Delete this item (and its embedded children) but keep its links.
   * 
   * @param deleteByField The name of the field to look for when deleting this item
   */
  public void deleteKeepLinks(String deleteByField) {
    // Calls delete() first, so the deleted flag and delete field are set before links are marked
    // as kept.
    delete(deleteByField);
    keepLinks = true;
  }
  
  /**
   * Return the underlying {@link CrawlItem} of this fetched-item.
   * 
   * @return The underlying crawl item
   */
  public CrawlItem getCrawlItem() {
    return ci;
  }
  
  /* fetchedID */
  
  public String getFetchedID() {
    return fetchedID;
  }
  
  public void setFetchedID(String fetchedID) {
    this.fetchedID = fetchedID;
  }
  
  /* Links */
  
  public boolean hasLinks() {
    return null != links && !links.isEmpty();
  }
  
  /**
   * Get this item's outlinks.
   * 
   * @return This item's outlinks
   */
  public Set<String> getLinks() {
    return links;
  }
  
  /**
   * Set this item's outlinks.
   * 
   * @param links The outlinks to set
   */
  public void setLinks(Set<String> links) {
    this.links = links;
  }
  
  /* LinksMap */
  
  public boolean hasLinksMap() {
    return null != linksMap && !linksMap.isEmpty();
  }
  
  /**
   * Allows to get a mapping between discovered link (URI) and its corresponding content ID.
   * 
   * @return Return the links and their mapping
   */
  public Map<String, String> getLinksMap() {
    return linksMap;
  }

  /**
   * Allows to set a mapping between discovered link (URI) and its corresponding content ID.
   * 
   * @param linksMap A mapping between discovered link and its corresponding content ID
   */
  public void setLinksMap(Map<String, String> linksMap) {
    this.linksMap = linksMap;
  }
  
  /* ---------------------------------------- Booleans  ------------------------------------- */
  
  public boolean isDeleted() {
    return deleted;
  }
  
  public boolean isKeepLinks() {
    return keepLinks;
  }

  public boolean isAlias() {
    // An alias is an item fetched under a different ID than its own; a null fetched ID is never an
    // alias.
    return null != fetchedID && !fetchedID.equals(getID());
  }

  /**
   * Merge the fetched ID (and optionally the outlinks) into the crawl item unless it has an error,
   * then clear this item's outlinks.
   * 
   * @param mergeLinks Whether or not to merge the outlinks
   */
  public void merge(boolean mergeLinks) {
    if (!ci.isError()) {
      // Must run before setID so the pre-alias ID is saved; afterwards getID() returns the fetched
      // ID.
      ci.setOrigID(ci.getID());
      // A null fetchedID keeps the crawl item's ID, which its hashCode and equals rest on.
      if (null != fetchedID) {
        ci.setID(fetchedID);
      }
      if (mergeLinks && null != links) {
        ci.setLinks(links);
      }
    }
    // Links are dropped even when the item has an error or mergeLinks is false, so they cannot be
    // merged later.
    links = null;
  }
  
  /**
   * Mark this item as emitted by setting the emittedDate field to the given value.
   * 
   * @param emittedDate The emitted date
   */
  public void setEmittedDate(long emittedDate) {
    ci.setEmittedDate(emittedDate);
  }
  
  /**
   * Clear this item's content.
   */
  public void nullifyContent() {
    ci.nullifyContent();
  }
  
  /**
   * Clear this item's error.
   */
  public void clearError() {
    ci.clearError();
  }
  
  /**
   * Discard this item.
   * 
   * @param discardMessage The discard message
   * @param counter Counter object for updating the number of discarded items
   */
  public void discard(String discardMessage, AtomicLong counter) {
    // The counter is increased only on the first discard, so discarding again updates the message
    // without counting twice.
    if (!isDiscarded()) {
      counter.incrementAndGet();
    }
    ci.discard(discardMessage);
    
    // Example: ID "a" fetched as "b" logs "[ a -> b ]"; with no fetched ID it logs "[ a ]".
    String idStr = "[ " + (null == getFetchedID() ? getID() : 
      (isAlias() ? (getID() + " -> " + getFetchedID()) : getFetchedID())) + " ]";
    LOG.info("discard(msg='{}'): {}", discardMessage, idStr);
  }
  
  /**
   * Link this item.
   */
  public void link() {
    ci.link();
  }
  
  /**
   * Clear this item's signature.
   */
  public void clearSignature() {
    ci.clearSignature();
  }
  
  /* ------------------------------------ Getter and Setters ------------------------------------ */
  
  /* ID */
  
  public String getID() {
    return ci.getID();
  }
  
  /* ParentID */
  
  public String getParentID() {
    return ci.getParentID();
  }
  
  /* BatchID */
  
  public long getBatchID() {
    return ci.getBatchID();
  }
  
  /* LastModified */
  
  public long getLastModified() {
    return ci.getLastModified();
  }
  
  public void setLastModified(long lastModified) {
    ci.setLastModified(lastModified);
  }
  
  /* Depth */
  
  public int getDepth() {
    return ci.getDepth();
  }
  
  public void setDepth(int depth) {
    ci.setDepth(depth);
  }
  
  /* Signature */
  
  public long getSignature() {
    return ci.getSignature();
  }
  
  public void setSignature(long signature) {
    ci.setSignature(signature);
  }
  
  /* ContentSignature */
  
  public String getContentSignature() {
    return ci.getContentSignature();
  }
  
  public void setContentSignature(String contentSignature) {
    ci.setContentSignature(contentSignature);
  }
  
  /* LastFetchedDate */
  
  public long getFetchedDate() {
    return ci.getFetchedDate();
  }
  
  public void setFetchedDate(long fetchedDate) {
    ci.setFetchedDate(fetchedDate);
  }
  
  /* Error */
  
  public CrawlItemException getError() {
    return ci.getError();
  }
  
  /* EmbeddedIDs */
  
  public Set<String> getEmbeddedIDs() {
    return ci.getEmbeddedIDs();
  }
  
  /* DiscardedEmbeddedIDs */
  
  public Set<String> getDiscardedEmbeddedIDs() {
    return ci.getDiscardedEmbeddedIDs();
  }
  
  /* IntegerEmbeddedIDs */
  
  public Map<String, Integer> getIntegerEmbeddedIDs() {
    return ci.getIntegerEmbeddedIDs();
  }
  
  /* ---------------------------------------- Getters and Setters  ------------------------------------- */
  
  /* Content */
  
  public boolean hasContent() {
    return ci.hasContent();
  }
  
  public Content getContent() {
    return ci.getContent();
  }
  
  public void setContent(Content c) {
    ci.setContent(c);
  }
  
  /* Dedupeable */
  
  public boolean isDedupeable() {
    return ci.isDedupeable();
  }
  
  /* Fetched */
  
  public boolean isFetched() {
    return ci.isFetched();
  }
  
  public void setFetched(boolean fetched) {
    ci.setFetched(fetched);
  }
  
  /* ---------------------------------------- Booleans  ------------------------------------- */
  
  public boolean isFailedEmit() {
    return ci.isFailedEmit();
  }
  
  public boolean isDiscarded() {
    return ci.isDiscarded();
  }
  
  public boolean isEmitted() {
    return ci.isEmitted();
  }
  
  public boolean isError() {
    return ci.isError();
  }
  
  /**
   * Set a new error for this object.
   * 
   * @param e A new crawl error
   */
  public void setError(CrawlItemException e) {
    ci.setError(e);
  }
  
  /* ---------------------------------------- Overridden Methods  ------------------------------------- */
  
  @Override
  public int hashCode() {
    return ci.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    // Equality defers to the crawl item's ID, so two wrappers of items with the same ID are equal
    // whatever their links or delete state.
    return o instanceof FetchItem && ci.equals(((FetchItem) o).getCrawlItem());
  }
  
  @Override
  public String toString() {
    return ci.toString();
  }
}
