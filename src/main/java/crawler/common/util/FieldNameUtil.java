package crawler.common.util;

public class FieldNameUtil {

  private FieldNameUtil() {
  }

  /**
   * A field name made of the key: characters other than letters, digits and '_' become '_'.
   */
  public static String normalize(String key) {
    // Trimmed first, so " a-b " becomes "a_b".
    return key.trim().replaceAll("[^A-Za-z0-9_]", "_");
  }
}
