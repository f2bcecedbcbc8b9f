/*
 * Collects each line written to a commons-exec output stream into a list, ignoring the log level;
 * getLines returns that live list.
 */
package com.ixsadex.connectors.hadoop.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.LogOutputStream;

public class BufferedLog extends LogOutputStream {

  private List<String> lines;

  public BufferedLog() {
    super();
    lines = new ArrayList<String>();
  }

  @Override
  protected void processLine(String line, int level) {
    lines.add(line);

  }

  public List<String> getLines() {
    return lines;
  }
}
