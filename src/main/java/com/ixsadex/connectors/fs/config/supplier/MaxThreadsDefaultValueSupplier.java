/*
 * Reads the datasource group's max_threads long from Defaults and returns it as a decimal string
 * for a text default.
 */
package com.ixsadex.connectors.fs.config.supplier;

import com.ixsadex.connectors.common.models.Defaults;

import java.util.function.Supplier;

public class MaxThreadsDefaultValueSupplier implements Supplier<String>
{
  @Override
  public String get() {
    return String.valueOf(Defaults.INSTANCE.getLong(Defaults.Group.datasource,"max_threads"));
  }
}
