package com.ixsadex.apollo.store;

public class ItemStoreException extends Exception {

  public ItemStoreException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * A stored item that could not be read back.
   */
  public static class ItemDeserializationException extends ItemStoreException {

    /**
     * Lets callers tell an unreadable stored item apart from other store failures.
     */
    public ItemDeserializationException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
