/*
 * Supplies the default mapper value: the CSV constant's name, which is "CSV".
 */
package com.ixsadex.connectors.hadoop.config.supplier;

import com.ixsadex.connectors.hadoop.utils.Mapper;

import java.util.function.Supplier;

public class MapperSupplier implements Supplier<String> {
    @Override public String get() {
        return Mapper.CSV.toString();
    }
}
