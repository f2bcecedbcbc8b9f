package crawler.common.http;

/**
 * CSS selectors for a tag name, an element id and a class name.
 */
public class JsoupUtil {

  private JsoupUtil() {
  }

  /**
   * A tag name is already a selector, so it is returned unchanged.
   */
  public static String makeTag(String tag) {
    return tag;
  }

  public static String makeIDAttr(String id) {
    return "#" + id;
  }

  public static String makeClassAttr(String className) {
    return "." + className;
  }
}
