/*
 * Builds an ItemReader that has a Jackson mapper parse the bytes as the given class.
 */
package com.ixsadex.apollo.store;

import org.codehaus.jackson.map.ObjectMapper;

public class ItemReaders {

  private ItemReaders() {
  }

  public static <T> ItemReader<T> newJacksonReader(ObjectMapper mapper, Class<T> type) {
    return bytes -> mapper.readValue(bytes, type);
  }
}
