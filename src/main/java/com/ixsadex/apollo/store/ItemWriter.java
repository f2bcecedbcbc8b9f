/*
 * Turns an item into the bytes to store, failing with IOException.
 */
package com.ixsadex.apollo.store;

import java.io.IOException;

public interface ItemWriter<T> {

  byte[] write(T item) throws IOException;
}
