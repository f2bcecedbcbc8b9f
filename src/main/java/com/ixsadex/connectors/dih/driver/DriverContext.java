/*
 * Describes one driver file by name, byte length and content stream.
 */
package com.ixsadex.connectors.dih.driver;

import java.io.IOException;
import java.io.InputStream;

public interface DriverContext {
  String getName();
  long getLength();
  InputStream getInputStream() throws IOException;
}
