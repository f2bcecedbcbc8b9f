/*
 * Supplies the default realm value "NATIVE", the same realm Realm.get falls back to.
 */
package com.ixsadex.connectors.hadoop.config.supplier;

import com.ixsadex.connectors.hadoop.utils.Realm;

import java.util.function.Supplier;

public class RealmSupplier implements Supplier<String> {
    @Override public String get() {
        return Realm.NATIVE.toString();
    }
}
