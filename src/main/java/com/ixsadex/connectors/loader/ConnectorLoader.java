/*
 * Finds every .json file directly inside a resource folder, whether the folder is a directory or
 * sits in a jar on the class path. Each file is parsed into a ConnectorConfig and kept under its
 * connector name, together with the resource it came from. Files are read in sorted order, so when
 * two definitions share a name the later one replaces the earlier in both maps. A definition that
 * parses to null or has no name is logged and skipped.
 */
package com.ixsadex.connectors.loader;

import com.ixsadex.connectors.models.ConnectorConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the classes of a set of connectors and their definitions: one JSON file per connector, in
 * the form that {@link ConnectorConfig} reads, in a resource folder.
 */
public class ConnectorLoader extends ClassLoader {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectorLoader.class);

  private final Map<String, ConnectorConfig> impls = new LinkedHashMap<>();
  private final Map<String, String> implResources = new LinkedHashMap<>();

  public ConnectorLoader(ClassLoader parent, String resourceFolder) throws IOException {
    super(parent);
    for (String resource : listDefinitions(resourceFolder)) {
      try (InputStream in = getResourceAsStream(resource)) {
        ConnectorConfig cfg = ConnectorConfig.fromJSON(in);
        // A file that parses to nothing, or to a definition with no name, is left out instead of
        // failing the whole load.
        if (cfg == null || cfg.getName() == null) {
          LOG.warn("Skipping invalid connector definition {}", resource);
          continue;
        }
        // Both maps are written together under the same key, so they always hold the same names.
        impls.put(cfg.getName(), cfg);
        implResources.put(cfg.getName(), resource);
      }
    }
  }

  public Map<String, ConnectorConfig> getImpls() {
    // Read-only views, so callers cannot change the loaded set.
    return Collections.unmodifiableMap(impls);
  }

  public Map<String, String> getImplResources() {
    return Collections.unmodifiableMap(implResources);
  }

  private List<String> listDefinitions(String folder) throws IOException {
    List<String> res = new ArrayList<>();
    // getResources also asks the parent loaders, so the same folder found in several locations is
    // merged into one list.
    Enumeration<URL> urls = getResources(folder);
    while (urls.hasMoreElements()) {
      URL url = urls.nextElement();
      if ("file".equals(url.getProtocol())) {
        File[] files;
        try {
          // Only names ending in .json, taken from that directory alone; listFiles returns null
          // when the path cannot be listed, and the check below handles that case.
          files = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".json"));
        } catch (URISyntaxException e) {
          throw new IOException(e);
        }
        if (files != null) {
          for (File f : files) {
            res.add(folder + "/" + f.getName());
          }
        }
      } else if ("jar".equals(url.getProtocol())) {
        JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
          String name = entries.nextElement().getName();
          // Keeps only entries directly under the folder. With folder "connectors",
          // "connectors/a.json" has no '/' at or after index 11 and is kept, while
          // "connectors/x/b.json" has one at 12 and is dropped.
          if (name.startsWith(folder + "/") && name.endsWith(".json") && name.indexOf('/', folder.length() + 1) < 0) {
            res.add(name);
          }
        }
      }
    }
    // Sorting makes the load order, and so which duplicate wins, independent of how directories or
    // jars list their entries.
    Collections.sort(res);
    return res;
  }
}
