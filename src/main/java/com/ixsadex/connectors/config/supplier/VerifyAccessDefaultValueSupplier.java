/*
 * Returns the datasource group default for verify_access as the string true or false, for use as a
 * schema default.
 */
package com.ixsadex.connectors.config.supplier;

import com.ixsadex.connectors.common.models.Defaults;

import java.util.function.Supplier;

public class VerifyAccessDefaultValueSupplier implements Supplier<String>{
  @Override
  public String get() {
    boolean verifyAccess = Defaults.INSTANCE.getBoolean(Defaults.Group.datasource, "verify_access");
    return String.valueOf(verifyAccess);
  }
}
