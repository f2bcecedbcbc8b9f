/*
 * Read side of an item store: it fetches one item with its version, all items or all ids, or tests
 * whether an id exists.
 */
package com.ixsadex.apollo.store;

import java.util.List;

public interface ItemReadStore<T> {

  ItemAndVersion<T> getItem(String id) throws ItemStoreException;

  List<T> getItems() throws ItemStoreException;

  List<String> listItems() throws ItemStoreException;

  boolean hasItem(String id) throws ItemStoreException;

  /**
   * An item with the version it was stored under, or nothing.
   */
  class ItemAndVersion<T> {

    /**
     * One shared absent instance, with a null item and version -1, serves every type through the
     * unchecked cast in absent().
     */
    private static final ItemAndVersion<?> ABSENT = new ItemAndVersion<>(null, -1);

    private final T item;
    private final int version;

    public ItemAndVersion(T item, int version) {
      this.item = item;
      this.version = version;
    }

    @SuppressWarnings("unchecked")
    public static <T> ItemAndVersion<T> absent() {
      return (ItemAndVersion<T>) ABSENT;
    }

    public boolean isPresent() {
      // Presence depends on the item alone, so any instance holding a null item reads as absent.
      return item != null;
    }

    public T get() {
      return item;
    }

    public int getVersion() {
      return version;
    }
  }
}
