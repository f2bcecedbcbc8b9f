/*
 * Reads the datasource group's crawl_depth long from Defaults and returns it as a decimal string,
 * e.g. 3 becomes "3".
 */
package com.ixsadex.connectors.fs.config.supplier;

import com.ixsadex.connectors.common.models.Defaults;

import java.util.function.Supplier;

public class CrawlDepthDefaultValueSupplier implements Supplier<String> {
  @Override
  public String get() {
    return String.valueOf(Defaults.INSTANCE.getLong(Defaults.Group.datasource,"crawl_depth"));
  }
}
