/*
 * Returns the datasource group default for max_bytes as a decimal string; a stored 500 becomes
 * "500".
 */
package com.ixsadex.connectors.config.supplier;

import com.ixsadex.connectors.common.models.Defaults;

import java.util.function.Supplier;

public class MaxBytesDefaultValueSupplier implements Supplier<String> {
  @Override
  public String get() {
    return Integer.toString(Defaults.INSTANCE.getInt(Defaults.Group.datasource, "max_bytes"));
  }
}
