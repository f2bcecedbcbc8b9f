package crawler.common;

import crawler.common.filesystem.FS;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An embedded container is a resource linked to a fetched-item and has embedded content.
 * Examples of such containers include ZIP archives, PDF documents, word documents, etc.
 * Instances of this class are not thread safe.
 */
public abstract class EmbeddedContentContainer implements Iterable<EmbeddedContent> {
  
  /**
   * Copied on its own because it lives outside the standard metadata key list.
   */
  private static final String SCREENSHOT_FIELD = "screenshot_bin";
  private static final String RESP_HEADERS_FIELD = "responseHeaders_ss";
  
  /* Information about the original parent fetched-item */
  private String containerOrigID; // Only differ from fetchedID in case of aliases
  /**
   * containerOrigID is the parent's primary ID and this is the ID the content was actually fetched
   * from.
   */
  private String containerFetchedID;
  private String containerParentID;
  private int containerDepth;
  private long containerLastModified;
  private Map<String, Object> containerMetadata;
  
  /**
   * @return The container's original ID, which may be different than the fetched ID for aliases.
   */
  public final String getContainerOrigID() {
    return containerOrigID;
  }
  
  /**
   * @return The container's fetched ID. If container is an alias, the fetched ID is the ID the content was 
   *         fetched from and the original ID is the primary ID for that content.
   */
  public final String getContainerFetchedID() {
    return containerFetchedID;
  }
  
  /**
   * @return The container's parent ID, or its fetched ID if the container has no parent
   */
  public final String getContainerParentID() {
    return containerParentID;
  }
  
  /**
   * Get the depth of this container item.
   * 
   * @return The container's depth
   */
  public final int getContainerDepth() {
    return containerDepth;
  }
  
  /**
   * @return The container's last modified time, as taken from the parent fetch-item.
   */
  public final long getContainerLastModified() {
    return containerLastModified;
  }
  
  /**
   * @return True if the container has stored metadata (e.g. headers, for a WARC)
   */
  public final boolean hasContainerMetadata() {
    return null != containerMetadata;
  }
  
  /**
   * Can be used to get metadata that is common to all contained-items
   * (e.g. HTTP headers for a WARC).
   * 
   * @return The container's metadata if it exists and null otherwise.
   */
  public final Map<String, Object> getContainerMetadata() {
    return containerMetadata;
  }

  /**
   * Set container information from the given parent.
   * 
   * @param parent The parent fetch-item
   */
  public final void setContainerInfo(FetchItem parent) {
    containerOrigID = parent.getID();
    containerFetchedID = parent.getFetchedID();
    // A parent without its own parent uses the fetched ID, so this field is never null when
    // fetchedID is set.
    containerParentID = (null != parent.getParentID() ? parent.getParentID() : containerFetchedID);
    containerDepth = parent.getDepth();
    containerLastModified = parent.getLastModified();
    // Metadata stays null when the parent has no content, which is what hasContainerMetadata()
    // reports.
    if (parent.hasContent()) {
      containerMetadata = new HashMap<>();
      for (String key : FS.Metadata.Keys.ALL) {
        if (parent.getContent().hasField(key)) {
          Content.Field<?> f = parent.getContent().getField(key);
          // A single value is stored bare and multiple values as the list, so readers must handle
          // both shapes.
          switch (f.getValues().size()) {
            case 1: containerMetadata.put(key, f.getValues().get(0)); break;
            default: containerMetadata.put(key, f.getValues()); break;
          }
        }
      }
      if (parent.getContent().hasField(SCREENSHOT_FIELD)) {
        containerMetadata.put(SCREENSHOT_FIELD, parent.getContent().getFirstString(SCREENSHOT_FIELD));
      }
      // The response headers are copied only when they are present on the parent.
      if (parent.getContent().hasField(RESP_HEADERS_FIELD)) {
        containerMetadata.put(RESP_HEADERS_FIELD, parent.getContent().getStrings(RESP_HEADERS_FIELD));
      }
    }
  }
  
  /**
   * Prepare this container to be iterated. If the container does not require to be prepared,
   * then there is no need to override this method.
   * 
   * @throws Exception In case of any error while preparing the container
   */
  public void open() throws Exception { }
  
  /**
   * Clean any resources and close this container.
   */
  public void close() { }
  
  /**
   * Check if this container has more embedded items.
   * 
   * @return true if there are more contained items and false otherwise
   * @throws Exception In case of any error while looking for another contained element
   */
  public abstract boolean hasNext() throws Exception;
  
  /**
   * Peek at the ID of the next embedded item.
   * 
   * @return The ID of the next embedded item
   * @throws Exception In case of any error while looking for another contained item
   */
  public abstract String peekNextID() throws Exception;
  
  /**
   * Returns the next embedded content.
   * 
   * @return The next embedded item (possibly null)
   * @throws Exception In case of any error while getting the next contained item
   */
  public abstract EmbeddedContent next() throws Exception;
  
  /**
   * Open an InputStream on the entire container if applicable. By default this is not supported.
   *
   * @return InputStream if applicable
   * @throws Exception In case there was an error while creating the InputStream
   */
  public InputStream getInputStream() throws Exception {
    throw new UnsupportedOperationException();
  }
  
  // Wraps hasNext()/next() into an Iterator, rethrowing checked exceptions as runtime exceptions
  @Override
  public Iterator<EmbeddedContent> iterator() {
    // hasNext() and next() are called on the container itself, so one container supports only one
    // pass, and calling next() without hasNext() is left to the subclass.
    return new Iterator<EmbeddedContent>() {
      
      @Override
      public boolean hasNext() {
        try {
          return EmbeddedContentContainer.this.hasNext();
        } catch (Exception e) {
          // Checked exceptions are wrapped because Iterator methods cannot declare them; runtime
          // exceptions pass through unchanged.
          throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
      }
      
      @Override
      public EmbeddedContent next() {
        try {
          return EmbeddedContentContainer.this.next();
        } catch (Exception e) {
          throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
      }
      
      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
  
  /**
   * The 'stop' function, if overridden, lets you stop reading the container.
   * 
   * @return false, will return true if the container wishes to stop the iterator
   */
  public boolean stopped() {
    return false;
  }
}
