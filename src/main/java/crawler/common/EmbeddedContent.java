package crawler.common;

import java.util.Objects;

/**
 * One item found inside a container (an archive entry, a record of a file). Its id is the
 * container's id, the separator and the item's own name or number.
 */
public class EmbeddedContent {

  public static final char SEP_CHAR = '^';

  private final String id;
  private final Content content;
  private boolean integerID;

  public EmbeddedContent(String id) {
    this.id = id;
    // The content carries the same id and starts with no bytes; fields arrive through setString()
    // and set().
    this.content = new Content(id, 0L, (byte[]) null);
  }

  public String getID() {
    return id;
  }

  /**
   * The id ends with a record number rather than a name.
   */
  public void markAsIntegerID() {
    integerID = true;
  }

  public boolean isIntegerID() {
    return integerID;
  }

  public void setString(String name, String value) {
    content.setString(name, value);
  }

  public void set(String name, Object value) {
    content.set(name, value);
  }

  public boolean hasField(String name) {
    return content.hasField(name);
  }

  public Content toContent() {
    return content;
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash go by id alone, so two items with the same id count once in a set even
    // when their fields or integerID differ.
    return o instanceof EmbeddedContent && Objects.equals(id, ((EmbeddedContent) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
