// Stand-in launcher: starts a local Solr 8.11.2 from its Maven artifacts for the connectors to index into.
package stubs.solr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.embedded.JettyConfig;

/**
 * Starts a local Solr 8.11.2 (the Maven artifacts) with cores to index into, each configured from
 * stubs/solr/conf. Usage: SolrLauncher port solrHome core...
 */
public class SolrLauncher {

  public static final Path CONF = Paths.get("stubs", "solr", "conf");

  private SolrLauncher() {
  }

  public static JettySolrRunner start(int port, Path home, String... cores) throws Exception {
    Files.createDirectories(home);
    Files.writeString(home.resolve("solr.xml"), "<solr/>\n");
    for (String core : cores) {
      Path conf = home.resolve(core).resolve("conf");
      Files.createDirectories(conf);
      Files.writeString(home.resolve(core).resolve("core.properties"), "name=" + core + "\n");
      copy("solrconfig.xml", conf);
      copy("schema.xml", conf);
    }
    JettySolrRunner solr = new JettySolrRunner(home.toString(), JettyConfig.builder().setPort(port).setContext("/solr").build());
    solr.start();
    return solr;
  }

  private static void copy(String name, Path conf) throws IOException {
    Files.copy(CONF.resolve(name), conf.resolve(name), StandardCopyOption.REPLACE_EXISTING);
  }

  public static void main(String[] args) throws Exception {
    String[] cores = java.util.Arrays.copyOfRange(args, 2, args.length);
    JettySolrRunner solr = start(Integer.parseInt(args[0]), Paths.get(args[1]), cores);
    System.out.println("Solr is running at " + solr.getBaseUrl());
  }
}
