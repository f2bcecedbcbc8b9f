package com.ixsadex.connectors.utils;

import java.io.File;
import java.net.URI;

public class FileUtils {

  private FileUtils() {
  }

  /**
   * A file for a path given as a file URI, a path under the home directory ("~/..."), an absolute
   * path, or a path relative to the working directory.
   */
  public static File resolveRelativePath(String path) {
    if (path.startsWith("file:")) {
      return new File(URI.create(path));
    }
    // Only "~" and "~/..." expand to the home directory. "~other" falls through as a relative
    // path.
    if (path.equals("~") || path.startsWith("~/")) {
      return new File(System.getProperty("user.home"), path.substring(1));
    }
    File f = new File(path);
    return f.isAbsolute() ? f : new File(System.getProperty("user.dir"), path).getAbsoluteFile();
  }
}
