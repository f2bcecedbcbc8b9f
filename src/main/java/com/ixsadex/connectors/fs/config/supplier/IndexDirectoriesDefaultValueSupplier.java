/*
 * Reads the datasource index_directories flag from Defaults, passing false as the fallback
 * argument, and returns "true" or "false".
 */
package com.ixsadex.connectors.fs.config.supplier;

import com.ixsadex.connectors.common.models.Defaults;

import java.util.function.Supplier;

public class IndexDirectoriesDefaultValueSupplier implements Supplier<String> {
  @Override
  public String get() {
    return String.valueOf(Defaults.INSTANCE.getBoolean(Defaults.Group.datasource, "index_directories", false));
  }
}
