/*
 * Static helpers over any Store: two guards that throw StoreException when the open state is not
 * the one a caller needs, and a one-line summary for logs.
 */
package crawler.crawldb;

import java.util.Map;
import java.util.TreeSet;

public class StoreUtils {

  /**
   * Private constructor, since the class has only static members.
   */
  private StoreUtils() {
  }

  public static void ensureOpened(Store store) throws StoreException {
    if (!store.isOpen()) {
      throw new StoreException("The crawldb is not open");
    }
  }

  public static void ensureUnopened(Store store) throws StoreException {
    if (store.isOpen()) {
      throw new StoreException("The crawldb is open already");
    }
  }

  /**
   * The store's maps with their sizes, and its info map.
   */
  public static String storeToString(Store store) throws StoreException {
    StringBuilder sb = new StringBuilder(store.getClass().getSimpleName()).append(" {");
    // Names are sorted through a TreeSet so the output is stable, for example "SomeStore { links=3
    // seen=0 info={...} }"; a name whose map comes back null shows 0.
    for (String name : new TreeSet<>(store.getMapNames())) {
      Map<Object, Object> map = store.getMap(name);
      sb.append(' ').append(name).append('=').append(null == map ? 0 : map.size());
    }
    Map<String, Object> info = store.getInfoMap();
    return sb.append(" info=").append(info).append(" }").toString();
  }
}
