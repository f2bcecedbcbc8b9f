/*
 * Returns the datasource group default for commit_on_finish as the string true or false, for use
 * as a schema default.
 */
package com.ixsadex.connectors.config.supplier;

import com.ixsadex.connectors.common.models.Defaults;

import java.util.function.Supplier;

public class CommitOnFinishDefaultValueSupplier implements Supplier<String>{
  @Override
  public String get() {

    boolean commitOnFinish = Defaults.INSTANCE.getBoolean(Defaults.Group.datasource, "commit_on_finish");
    return String.valueOf(commitOnFinish);
  }
}
