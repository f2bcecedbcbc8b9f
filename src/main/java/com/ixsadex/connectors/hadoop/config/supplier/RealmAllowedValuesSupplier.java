/*
 * Supplies the allowed realm values, the names of both Realm constants, NATIVE and KERBEROS.
 */
package com.ixsadex.connectors.hadoop.config.supplier;

import com.ixsadex.connectors.hadoop.utils.Realm;

import java.util.function.Supplier;

public class RealmAllowedValuesSupplier implements Supplier<String[]> {
    @Override public String[] get() {
        return Realm.getRealms();
    }
}
