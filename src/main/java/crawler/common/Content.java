package crawler.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a fetcher found at an id: its raw bytes, or a discard message that says why there are none
 * (unmodified, a directory, too large, ...), with fields, field hints, the links it holds and the
 * embedded content it contains.
 */
public class Content implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String id;
  private final long lastModified;
  private String signature;
  private byte[] rawContent;
  private String discardMessage;
  private final Map<String, Field<Object>> fields = new LinkedHashMap<>();
  private final Map<String, Set<String>> fieldHints = new LinkedHashMap<>();
  private final Set<String> links = new LinkedHashSet<>();
  /**
   * Not serialized: a deserialized Content reports no embedded content.
   */
  private transient EmbeddedContentContainer embeddedContent;
  private String deleteByField;
  private boolean keepLinks;

  /**
   * What a fetcher returns for an item that is gone from its source (such as a page that answers
   * 404): the crawl deletes it.
   */
  public static final Content DELETED = new Content(null, 0L, "Deleted");

  /**
   * What a fetcher returns when the crawl was stopped while it fetched: the item is kept as it was.
   */
  public static final Content INTERRUPTED = new Content(null, 0L, "Interrupted");

  /**
   * Leaves discardMessage null, so such content is never discarded unless a message is set later.
   */
  public Content(String id, long lastModified, byte[] rawContent) {
    this(id, lastModified, null, rawContent);
  }

  public Content(String id, long lastModified, String signature, byte[] rawContent) {
    this.id = id;
    this.lastModified = lastModified;
    this.signature = signature;
    this.rawContent = rawContent;
  }

  /**
   * Passing a literal null as the third argument does not compile, since it matches both this and
   * the byte[] constructor.
   */
  public Content(String id, long lastModified, String discardMessage) {
    this(id, lastModified, null, discardMessage);
  }

  public Content(String id, long lastModified, String signature, String discardMessage) {
    this.id = id;
    this.lastModified = lastModified;
    this.signature = signature;
    this.discardMessage = discardMessage;
  }

  public String getID() {
    return id;
  }

  public long getLastModified() {
    return lastModified;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public byte[] getRawContent() {
    return rawContent;
  }

  public void setRawContent(byte[] rawContent) {
    this.rawContent = rawContent;
  }

  public boolean hasRawContent() {
    return null != rawContent;
  }

  public void nullifyRawContent() {
    rawContent = null;
  }

  /**
   * Content with a signature can be recognised when it comes again under another id.
   */
  public boolean isDedupeable() {
    return null != signature;
  }

  public boolean isDiscarded() {
    return null != discardMessage;
  }

  public String getDiscardMessage() {
    return discardMessage;
  }

  public void setDiscardMessage(String discardMessage) {
    this.discardMessage = discardMessage;
  }

  /**
   * Sets the field's values: a collection or array gives one value per element, null removes it.
   */
  public void set(String name, Object value) {
    // Any non-null value replaces the whole field. An empty collection keeps a field with no
    // values, so hasField is true while getFirstString gives null.
    if (null == value) {
      fields.remove(name);
      return;
    }
    Field<Object> field = new Field<>(name);
    if (value instanceof Collection) {
      field.values.addAll((Collection<?>) value);
    } else if (value instanceof Object[]) {
      field.values.addAll(Arrays.asList((Object[]) value));
    } else {
      field.values.add(value);
    }
    fields.put(name, field);
  }

  public void setString(String name, String value) {
    set(name, value);
  }

  public void setStrings(String name, Collection<String> values) {
    set(name, values);
  }

  /**
   * Discarded content that carries the fetched metadata as fields.
   */
  public static Content createDiscardContent(String id, long lastModified, String signature, String discardMessage,
      Map<String, Object> metadata) {
    Content content = new Content(id, lastModified, signature, discardMessage);
    // The metadata map must not be null, and a null value in it leaves that field out.
    metadata.forEach(content::set);
    return content;
  }

  /**
   * Has the item deleted from the index, by the given field of its documents, and its links not
   * followed.
   */
  public void setDeleteByField(String field) {
    deleteByField = field;
    // The two delete setters overwrite each other; the last call wins.
    keepLinks = false;
  }

  /**
   * Has the item deleted from the index, by the given field, and its links followed.
   */
  public void setDeleteByFieldKeepLinks(String field) {
    deleteByField = field;
    keepLinks = true;
  }

  public String getDeleteByField() {
    return deleteByField;
  }

  public boolean isKeepLinks() {
    return keepLinks;
  }

  public void addFieldValue(String name, Object value) {
    // Appends rather than replaces, and unlike set it stores a null value.
    fields.computeIfAbsent(name, Field::new).values.add(value);
  }

  public boolean hasField(String name) {
    return fields.containsKey(name);
  }

  public Field<?> getField(String name) {
    return fields.get(name);
  }

  public Collection<Field<?>> getFields() {
    // A new list, but it holds the same Field objects.
    return new ArrayList<>(fields.values());
  }

  public String getFirstString(String name) {
    Field<Object> field = fields.get(name);
    // A stored null value comes back as "null".
    return null == field || field.values.isEmpty() ? null : String.valueOf(field.values.get(0));
  }

  public List<String> getStrings(String name) {
    Field<Object> field = fields.get(name);
    if (null == field) {
      // Null for a missing field, an empty list for a field with no values.
      return null;
    }
    List<String> strings = new ArrayList<>();
    for (Object value : field.values) {
      strings.add(String.valueOf(value));
    }
    return strings;
  }

  public void addFieldHints(String name, Collection<String> hints) {
    if (null != hints) {
      // Null hints are ignored; hints for a name accumulate across calls and duplicates collapse.
      fieldHints.computeIfAbsent(name, k -> new HashSet<>()).addAll(hints);
    }
  }

  public Map<String, Set<String>> getAllFieldHints() {
    // The live map, so changes made through it change this content.
    return fieldHints;
  }

  /**
   * Replaces the links, keeping the given order and dropping duplicates.
   */
  public void setLinks(String[] newLinks) {
    links.clear();
    links.addAll(Arrays.asList(newLinks));
  }

  public void setLinks(Set<String> newLinks) {
    links.clear();
    links.addAll(newLinks);
  }

  public void addLink(String link) {
    links.add(link);
  }

  public void addLinks(Set<String> newLinks) {
    links.addAll(newLinks);
  }

  public Set<String> getLinks() {
    // The live set: a caller that changes it changes this content.
    return links;
  }

  public boolean hasLinks() {
    return !links.isEmpty();
  }

  public boolean hasEmbeddedContent() {
    return null != embeddedContent;
  }

  public EmbeddedContentContainer getEmbeddedContent() {
    return embeddedContent;
  }

  public void setEmbeddedContent(EmbeddedContentContainer embeddedContent) {
    this.embeddedContent = embeddedContent;
  }

  @Override
  public String toString() {
    // Raw content, links and hints are left out.
    return "Content [id=" + id + (isDiscarded() ? ", discarded=" + discardMessage : "") + ", fields="
        + fields.keySet() + "]";
  }

  /**
   * A named field with its values.
   */
  public static class Field<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<T> values = new ArrayList<>();

    public Field(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public List<T> getValues() {
      return values;
    }
  }
}
