package com.ixsadex.connectors.dih;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * The files of a data source's embedded Solr, all under the data source's own folder: solr.xml, the
 * folder of its JDBC drivers, and the core {@value #CORE_NAME} (named after the data source) whose
 * conf folder holds solrconfig.xml, schema.xml, the import's data-config.xml and the properties
 * file in which the data import handler records the last index time.
 */
public class DIHConfigurationManager {

  public static final String CORE_NAME = "dih";
  public static final String LIB = "lib";
  public static final String DATA_CONFIG = "data-config.xml";
  private static final String TEMPLATES = "/dih/";

  private final File dir;

  public DIHConfigurationManager(File dir) {
    this.dir = dir;
  }

  /**
   * Writes solr.xml and the core's solrconfig.xml, schema.xml and core.properties, which names the
   * core, and so its handler "/dataimport_&lt;dsId&gt;", after the data source.
   */
  public void writeSolrConfigs(String dsId) throws IOException {
    // Creating the conf folder also creates the core folder, so core.properties can be written
    // below without a separate mkdir.
    Files.createDirectories(getConfDir().toPath());
    Files.createDirectories(getLibDir().toPath());
    copyTemplate("solr.xml", new File(dir, "solr.xml"));
    copyTemplate("solrconfig.xml", new File(getConfDir(), "solrconfig.xml"));
    copyTemplate("schema.xml", new File(getConfDir(), "schema.xml"));
    Files.write(new File(dir, CORE_NAME + File.separator + "core.properties").toPath(),
        ("name=" + dsId + "\n").getBytes(StandardCharsets.UTF_8));
  }

  public File getConfDir() {
    return new File(dir, CORE_NAME + File.separator + "conf");
  }

  public File getLibDir() {
    return new File(dir, LIB);
  }

  public boolean isDihPropFileExists(String dsId) {
    return dihPropFile(dsId).exists();
  }

  public void removeDihPropFile(String dsId) {
    // Drops the recorded last index time; a missing or undeletable file raises no error.
    FileUtils.deleteQuietly(dihPropFile(dsId));
  }

  public void removeConfigs() {
    // Deletes the whole folder, drivers included, ignoring failures.
    FileUtils.deleteQuietly(dir);
  }

  private File dihPropFile(String dsId) {
    return new File(getConfDir(), "dataimport_" + dsId + ".properties");
  }

  private static void copyTemplate(String name, File target) throws IOException {
    // If the template is not on the classpath, in is null and Files.copy throws
    // NullPointerException.
    try (InputStream in = DIHConfigurationManager.class.getResourceAsStream(TEMPLATES + name)) {
      // Existing files are overwritten, so calling writeSolrConfigs again refreshes the templates.
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
