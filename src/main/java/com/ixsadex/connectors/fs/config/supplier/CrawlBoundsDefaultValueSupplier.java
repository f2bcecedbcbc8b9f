/*
 * Supplies a default array naming every Bounds constant, in the enum's declaration order, so all
 * bounds are selected unless configured otherwise.
 */
package com.ixsadex.connectors.fs.config.supplier;

import com.ixsadex.connectors.models.DataSourceConstants;

import java.util.function.Supplier;

public class CrawlBoundsDefaultValueSupplier implements Supplier<String[]> {
  @Override
  public String[] get() {
    DataSourceConstants.Bounds[] bounds = DataSourceConstants.Bounds.values();
    String[] crawlBounds = new String[bounds.length];
    for (int i=0; i<crawlBounds.length; i++) {
      // Uses toString, so any override on Bounds decides the stored text.
      crawlBounds[i] = bounds[i].toString();
    }
    return crawlBounds;
  }
}
