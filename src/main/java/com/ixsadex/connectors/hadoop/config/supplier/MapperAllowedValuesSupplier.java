/*
 * Supplies the allowed mapper values, the names of every Mapper constant in declaration order.
 */
package com.ixsadex.connectors.hadoop.config.supplier;

import com.ixsadex.connectors.hadoop.utils.Mapper;

import java.util.function.Supplier;

public class MapperAllowedValuesSupplier implements Supplier<String[]> {
    @Override public String[] get() {
        return Mapper.getMappers();
    }
}
