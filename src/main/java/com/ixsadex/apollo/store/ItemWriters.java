/*
 * Builds an ItemWriter that serialises each item to JSON bytes with the given Jackson mapper.
 */
package com.ixsadex.apollo.store;

import org.codehaus.jackson.map.ObjectMapper;

public class ItemWriters {

  private ItemWriters() {
  }

  public static <T> ItemWriter<T> newJacksonWriter(ObjectMapper mapper, Class<T> type) {
    return mapper::writeValueAsBytes;
  }
}
