/*
 * Supplies a fixed list of argument names for the CSV, id, subdirectory, grok and regex mapper
 * settings; each call to get builds a new array with the same twelve entries in this order.
 */
package com.ixsadex.connectors.hadoop.config.supplier;

import java.util.function.Supplier;

public class ArgNameSupplier implements Supplier<String[]> {
    @Override public String[] get() {
        return new String[] {
            "csvFieldMapping",
            "csvDelimiter",
            "csvFirstLineComment",
            "csvStrategy",
            "idField",
            "add.subdirectories",
            "grok.uri",
            "grok.config.path",
            "grok.additional.patterns",
            "com.ixsadex.hadoop.ingest.RegexIngestMapper.regex",
            "com.ixsadex.hadoop.ingest.RegexIngestMapper.groups_to_fields",
            "com.ixsadex.hadoop.ingest.RegexIngestMapper.match"
        };
    }
}
