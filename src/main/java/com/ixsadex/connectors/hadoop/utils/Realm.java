/*
 * Lists the authentication realms; get parses a realm name leniently.
 */
package com.ixsadex.connectors.hadoop.utils;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Permits to select the type of authentication realm
 */
public enum Realm {
    NATIVE, KERBEROS;

    public static String[] getRealms() {
        List<String> realms = EnumSet.allOf(Realm.class).stream()
                .map(Enum::toString).collect(Collectors.toList());
        return realms.toArray(new String[realms.size()]);
    }

    /**
     * Trims and upper-cases the name, so " kerberos " gives KERBEROS; null or any unknown name
     * throws, and the exception is caught to return NATIVE.
     */
    public static Realm get (String realm) {
        try {
            return Realm.valueOf(realm.trim().toUpperCase());
        } catch (Exception ex1) {
            return NATIVE;
        }
    }
}
