/*
 * Turns stored bytes back into an item, failing with IOException.
 */
package com.ixsadex.apollo.store;

import java.io.IOException;

public interface ItemReader<T> {

  T read(byte[] bytes) throws IOException;
}
