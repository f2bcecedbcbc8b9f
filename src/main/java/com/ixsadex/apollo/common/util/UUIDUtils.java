/*
 * Makes short random ids from the 128 bits of a random UUID.
 */
package com.ixsadex.apollo.common.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDUtils {

  private UUIDUtils() {
  }

  /**
   * A random UUID written in base 36.
   */
  public static String shortAlphanumeric() {
    UUID uuid = UUID.randomUUID();
    ByteBuffer bytes = ByteBuffer.allocate(16);
    bytes.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    // Signum 1 reads the bytes as unsigned, so the result is never negative; leading zero bits
    // give fewer digits.
    return new BigInteger(1, bytes.array()).toString(36);
  }
}
