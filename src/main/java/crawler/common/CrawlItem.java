package crawler.common;

import crawler.common.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * A class representing a crawl item.
 */
public class CrawlItem implements Serializable {
  
  /**
   * Tying the serial version to the major version makes streams written by an earlier major
   * version fail to deserialize instead of loading with mismatched fields.
   */
  public static final long serialVersionUID = Version.CURRENT.getMajorVersion();
  
  /* The default crawl-ID */
  private volatile String id;
  
  /* The parent item's default crawl-ID */
  private volatile String parentID;
  
  /* The ID of the batch from which this item was first crawled */
  private volatile long batchID;
  
  /* The item's last-modified time */
  private volatile long lastModified;
  
  /* Date this item was last fetched */
  private volatile long lastFetchedDate;
  
  /* Date this item was last emitted */
  private volatile long lastEmittedDate;

  /* The number of errors occurred while fetching this item */
  private volatile int errorCount;
  
  /* Error that occurred while this object was crawled */
  private volatile CrawlItemException error;
  
  /* Crawl depth */
  private volatile int depth;
  
  /* Item signature */
  private volatile long signature;
  
  /* Content signature */
  private volatile String contentSignature;
  
  /* Discard message, set when the item is discarded */
  private volatile String discardMessage;
  
  /* This field is used to mark items that were fetched */
  private volatile boolean fetched;
  
  /* This field is used to mark items that were failed during the emit process */
  private volatile boolean failedEmit;
  
  /* This field is used to mark items that were linked by some other item */
  private volatile boolean linked;
  
  /* ------------------------ Fields Below Are Compressed ------------------------------- */
  
  /* Links extracted from this item */
  private byte[] linksC;
  
  /* Embedded IDs extracted from this item */
  private byte[] embeddedIDsC;
  
  /* Discarded Embedded IDs extracted from this item */
  private byte[] embeddedDiscardedIDsC;
  
  /* Embedded IDs extracted from this item, in simple format string format */
  private byte[] simpleEmbeddedIDsC;
  
  /* ------------------------ Fields Above Are Compressed ------------------------------- */
  
  /* Stores the pre-alias ID */
  private transient volatile String origID;
  
  /**
   * Transient, so content is never written with the item and is null after deserialization;
   * hasContent() must be checked before use.
   */
  private transient volatile Content content;
  
  /* When a CrawlItem is deleted, this indicates what field to delete it by within a container */
  private String deleteByField;
  
  /* ----------------------------------- Constructors ----------------------------------------- */
  
  public CrawlItem(String id, String parentID) {
    this.id = id;
    this.parentID = parentID;
    this.batchID = -1;
    // New items start as linked and with batch ID -1; unlink() is the only way to clear the flag.
    linked = true;
  }
  
  /* ----------------------------------- Public Methods -------------------------------------- */
  /**
   * Clear this item's error.
   */
  public void clearError() {
    error = null;
    errorCount = 0;
  }
  
  /**
   * Clear this item's content.
   */
  public void nullifyContent() {
    content = null;
  }
  
  /**
   * Mark this item as failed emit.
   */
  public void markAsFailedEmit() {
    failedEmit = true;
  }
  
  /**
   * Discard this item.
   * 
   * @param discardMessage The discard message
   */
  public void discard(String discardMessage) {
    this.discardMessage = discardMessage;
  }
  
  /**
   * Link this item.
   */
  public void link() {
    linked = true;
  }
  
  /**
   * Unlink this item.
   */
  public void unlink() {
    linked = false;
  }
  
  /**
   * Clear this item's signature.
   */
  public void clearSignature() {
    signature = 0;
  }
  
  /* ------------------------------------ Getters and Setters --------------------------------- */
  
  /* ID */
  
  public String getID() {
    return id;
  }
  
  public void setID(String id) {
    this.id = id;
  }
  
  /* ParentID */
  
  public String getParentID() {
    return parentID;
  }
  
  /* BatchID */
  
  public long getBatchID() {
    return batchID;
  }
  
  public void setBatchID(long batchID) {
    this.batchID = batchID;
  }
  
  /* LastModified */
  
  public long getLastModified() {
    return lastModified;
  }
  
  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
  
  /* Depth */
  
  public int getDepth() {
    return depth;
  }
  
  public void setDepth(int depth) {
    this.depth = depth;
  }
  
  /* Signature */
  
  public boolean hasSignature() {
    // Zero means "no signature", so a computed signature that happens to be zero reads as absent.
    return 0L != signature;
  }
  
  public long getSignature() {
    return signature;
  }
  
  public void setSignature(long signature) {
    this.signature = signature;
  }
  
  /* ContentSignature */
  
  public String getContentSignature() {
    return contentSignature;
  }
  
  public void setContentSignature(String contentSignature) {
    this.contentSignature = contentSignature;
  }
  
  /* LastFetchedDate */
  
  public long getFetchedDate() {
    return lastFetchedDate;
  }
  
  public void setFetchedDate(long fetchedDate) {
    this.lastFetchedDate = fetchedDate;
  }
  
  /* LastEmittedDate */
  
  public long getEmittedDate() {
    return lastEmittedDate;
  }
  
  public void setEmittedDate(long emittedDate) {
    this.lastEmittedDate = emittedDate;
  }
  
  /* Links */
  
  public boolean hasLinks() {
    return null != linksC;
  }
  
  public Set<String> getLinks() {
    // Each call decompresses into a new HashSet, so changes to the returned set are not stored
    // until passed back through setLinks().
    return getCompressed(linksC, "links");
  }
  
  public void setLinks(Set<String> links) {
    // A null or empty set stores null, so hasLinks() then reports false and getLinks() returns
    // null rather than an empty set.
    linksC = setCompressed(links, "links");
  }
  
  /* EmbeddedIDs */
  
  public boolean hasEmbeddedIDs() {
    return null != embeddedIDsC;
  }
  
  public Set<String> getEmbeddedIDs() {
    return getCompressed(embeddedIDsC, "embedded-IDs");
  }
  
  public void setEmbeddedIDs(Set<String> embeddedIDs) {
    embeddedIDsC = setCompressed(embeddedIDs, "embedded-IDs");
  }
  
  /* Discarded EmbeddedIDs */
  
  public boolean hasDiscardedEmbeddedIDs() {
    return null != embeddedDiscardedIDsC;
  }
  
  public Set<String> getDiscardedEmbeddedIDs() {
    return getCompressed(embeddedDiscardedIDsC, "discarded-embedded-IDs");
  }
  
  public void setDiscardedEmbeddedIDs(Set<String> discardedEmbeddedIDs) {
    embeddedDiscardedIDsC = setCompressed(discardedEmbeddedIDs, "discarded-embedded-IDs");
  }
  
  /* Has Integer EmbeddedIDs */
  
  public boolean hasIntegerEmbeddedIDs() {
    return null != simpleEmbeddedIDsC;
  }

  /* Integer EmbeddedIDs */
  
  public Map<String, Integer> getIntegerEmbeddedIDs() {
    // Stays null when nothing is stored, so callers get null rather than an empty map.
    Map<String, Integer> integerIDs = null;
    Set<String> integerIDStrs = getCompressed(simpleEmbeddedIDsC, "integer-embedded-IDs");
    if (null != integerIDStrs) {
      integerIDs = new HashMap<>(integerIDStrs.size());
      for (String integerIDStr : integerIDStrs) {
        // Each stored string is "counter<sep>key", the counter before the first separator.
        int idx = integerIDStr.indexOf(EmbeddedContent.SEP_CHAR);
        if (idx == -1) {
          // '#' is tried only when the primary separator is absent.
          idx = integerIDStr.indexOf("#"); // Fall back to the '#' separator
        }
        
        if (idx == -1) {
          throw new RuntimeException("Could not find an embedded ID separator char in ID " + integerIDStr);
        }
        
        // A non-numeric prefix throws NumberFormatException, and two strings with the same key
        // keep whichever the set iterates last.
        int counter = Integer.valueOf(integerIDStr.substring(0, idx));
        String parent = integerIDStr.substring(idx + 1, integerIDStr.length());
        integerIDs.put(parent, counter);
      }
    }
    return integerIDs;
  }
  
  public void setIntegerEmbeddedIDs(Map<String, Integer> integerEmbeddedIDs) {
    // Throws NullPointerException on a null map; an empty map stores null, like the other
    // compressed sets.
    Set<String> s = new HashSet<>(integerEmbeddedIDs.size());
    for (Map.Entry<String, Integer> seime : integerEmbeddedIDs.entrySet()) {
      // Written as "value^key", for example "3^doc.zip" for key "doc.zip" and counter 3; the
      // reader must accept '^' as a separator for this to round-trip.
      s.add(seime.getValue() + "^" + seime.getKey());  
    }
    simpleEmbeddedIDsC = setCompressed(s, "simple-embedded-IDs");
  }
  
  /* Error */
  
  public CrawlItemException getError() {
    return error;
  }
  
  /* ErrorCount */
  
  public int getErrorCount() {
    return errorCount;
  }
  
  /* Content */
  
  public boolean hasContent() {
    return null != content;
  }
  
  public Content getContent() {
    return content;
  }
  
  public void setContent(Content c) {
    content = c;
  }
  
  /* Fetched */
  
  public boolean isFetched() {
    return fetched;
  }
  
  public void setFetched(boolean fetched) {
    this.fetched = fetched;
  }
  
  /* Dedupeable */
  
  public boolean isDedupeable() {
    return null != content && content.isDedupeable();
  }
  
  /* OrigID */
  
  public String getOrigID() {
    // Falls back to the current ID when no pre-alias ID was recorded, so it never returns null
    // while id is set.
    return null == origID ? id : origID;
  }
  
  public void setOrigID(String origID) {
    this.origID = origID;
  }
  
  /* ---------------------------------------- Booleans -------------------------------------- */
  
  public boolean isFailedEmit() {
    return failedEmit;
  }

  public boolean isDiscarded() {
    return null != discardMessage;
  }
  
  public boolean isEmitted() {
    // Any emitted date above zero counts as emitted, so a date of zero or below reads as never
    // emitted.
    return lastEmittedDate > 0;
  }
  
  public boolean isLinked() {
    return linked;
  }
  
  public boolean isError() {
    return null != error;
  }
  
  /**
   * Set a new error for this object.
   * 
   * @param e A new crawl error
   */
  public void setError(CrawlItemException e) {
    
    // Try to serialize this error. This will throw an exception if e is not serializable.
    try {
      // Test-serializes the error so a non-serializable cause cannot break serialization of the
      // whole item later.
      new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(e);
    } catch (Exception ex) {
      // The replacement keeps the message, stack trace text, phase and component number as
      // strings, dropping the unserializable objects.
      e = new CrawlItemException(
          "Non-serializable error: " + e.getMessage() + 
          "; stack-trace: " + ExceptionUtils.getStackTrace(e), 
          e.getPhase(), e.getComponentNumber()
      );
    }
    
    // Set the error
    error = e;
    // Only fetch-phase errors raise errorCount, so errors in other phases leave the count
    // unchanged.
    if (e.getPhase().equals(CrawlPhase.FETCH)) {
      errorCount++;
    }
  }
  
  /**
   * Reset this item by clearing its discard message (if this item is discarded),
   * its error (if this item is error), the fetched flag (if set) and the
   * failed emit mark (if set).
   */
  public void reset() {
    // errorCount, signature, links and the linked flag are left as they are.
    discardMessage = null;
    error = null;
    fetched = false;
    failedEmit = false;
  }
  
  /* ------------------------------------- Overridden Methods ------------------------------- */
  
  @Override
  public int hashCode() {
    // Equality and hashing use only the ID, and setID() changes both, so an item must not have its
    // ID changed while it sits in a hash-based collection.
    return id.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    return this == o || (o instanceof CrawlItem && ((CrawlItem)o).id.equals(id));
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("id: ").append(id).append(Utils.NEWLINE);
    sb.append("parentID: ").append(parentID).append(Utils.NEWLINE);
    sb.append("batchID: ").append(batchID).append(Utils.NEWLINE);
    sb.append("depth: ").append(depth).append(Utils.NEWLINE);
    // A fetched date of zero prints as the epoch rather than being omitted.
    sb.append("fetchedDate: ").append(new Date(lastFetchedDate).toString()).append(Utils.NEWLINE);
    if (isEmitted()) {
      sb.append("emittedDate: ").append(new Date(lastEmittedDate).toString()).append(Utils.NEWLINE);
    }
    sb.append("lastModified: ").append(new Date(lastModified).toString()).append(Utils.NEWLINE);
    sb.append("contentSignature: ").append(contentSignature).append(Utils.NEWLINE);
    sb.append("signature: ").append(signature).append(Utils.NEWLINE);
    sb.append("linked: ").append(isLinked()).append(Utils.NEWLINE);
    sb.append("discarded: ").append(isDiscarded()).append(Utils.NEWLINE);
    if (isDiscarded()) {
      sb.append("discardMessage: ").append(discardMessage).append(Utils.NEWLINE);
    }
    if (hasLinks()) {
      sb.append("links:").append(Utils.NEWLINE);
      for (String link : getLinks()) {
        sb.append("\t").append(link).append(Utils.NEWLINE);
      }
    }
    if (isError()) {
      sb.append("errorCount: ").append(errorCount).append(Utils.NEWLINE);
      sb.append("error:").append(Utils.NEWLINE);
      for (String s : ExceptionUtils.getStackFrames(error)) {
        sb.append("\t").append(s).append(Utils.NEWLINE);
      }
    }
    return sb.toString();
  }
  
  public LinkedHashMap<String, Object> toSimpleMap() {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    m.put("itemID", id);
    m.put("parentID", parentID);
    m.put("batchID", batchID);
    m.put("depth", depth);
    m.put("fetchedDate", new Date(lastFetchedDate));
    if (isEmitted()) {
      m.put("emittedDate", new Date(lastEmittedDate));
    }
    m.put("lastModified", lastModified);
    m.put("contentSignature", contentSignature);
    m.put("signature", signature);
    m.put("linked", isLinked());
    m.put("discarded", isDiscarded());
    
    if (isDiscarded()) {
      m.put("discardMessage", discardMessage);
    }
    
    if (hasLinks()) {
      m.put("links", getLinks());
    }

    if (hasEmbeddedIDs()) {
      m.put("embeddedIDs", getEmbeddedIDs());
    }
    
    if (hasDiscardedEmbeddedIDs()) {
      m.put("embeddedDiscardedIDs", getDiscardedEmbeddedIDs());
    }
    
    if (hasIntegerEmbeddedIDs()) {
      Map<String, Integer> im = getIntegerEmbeddedIDs();
      List<String> imStrs = new ArrayList<>(im.size());
      for (Map.Entry<String, Integer> imme : im.entrySet()) {
        // Rendered as "key^value", the reverse of the stored order.
        imStrs.add(imme.getKey() + "^" + imme.getValue());  
      }
      m.put("integerEmbeddedIDs", imStrs);
    }
    
    if (isError()) {
      m.put("error", getError());
    }
    return m;
  }
  
  public String getDeleteByField() {
    return deleteByField;
  }
  
  public void setDeleteByField(String deleteByField) {
    this.deleteByField = deleteByField;
  }
  
  /* ---------------------------------------- Private Methods  ------------------------------------- */
  
  private byte[] setCompressed(Set<String> s, String nameIfError) {
    if (null == s || s.isEmpty()) {
      return null;
    }
    
    try {
      // Set order is not kept, so stored entries come back in arbitrary order.
      return Utils.compress(Utils.stringArrayToByteArray(s.toArray(new String[s.size()])));
    } catch (IOException e) {
      // Compression failures surface as unchecked exceptions naming the field and item ID.
      throw new RuntimeException("Failed to persist " + nameIfError + " for '" + getID() + "'", e);
    }
  }

  private Set<String> getCompressed(byte[] b, String nameIfError) {
    if (null == b) {
      return null;
    }
    
    try {
      return new HashSet<>(Arrays.asList(Utils.byteArrayToStringArray(Utils.decompress(b))));
    } catch (IOException e) {
      throw new RuntimeException("Failed to decompress " + nameIfError + " for '" + getID() + "'", e);
    }
  }
  
}
