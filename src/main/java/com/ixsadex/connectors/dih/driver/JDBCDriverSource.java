/*
 * Supplies every JDBC driver file available for a collection.
 */
package com.ixsadex.connectors.dih.driver;

import java.io.IOException;
import java.util.List;

public interface JDBCDriverSource
{
  List<DriverContext> getAll(String collection) throws IOException;
}
