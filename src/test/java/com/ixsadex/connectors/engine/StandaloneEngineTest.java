/*
 * Runs StandaloneEngine directly on a temporary folder of Solr XML files and collects, in order,
 * every document it emits through a consumer. xmlFolder writes two files holding three documents.
 * crawl sets the engine up for the solrxml connector with that folder as its path and returns what
 * the engine emitted. One test checks that each document arrives, followed by one commit-only
 * document. The other crawls twice, keeping the crawl database the second time, and checks that
 * only the file whose modification time changed is sent again.
 */
package com.ixsadex.connectors.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.solrxml.SolrXMLType;
import com.ixsadex.connectors.solrxml.SolrXmlFetcher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandaloneEngineTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * a.xml holds ids 1 and 2 and b.xml holds id 3; the distinct titles let a test match each
   * emitted document to its source.
   */
  private File xmlFolder() throws Exception {
    File dir = folder.newFolder("xml");
    Files.writeString(new File(dir, "a.xml").toPath(), "<add><doc><field name=\"id\">1</field>"
        + "<field name=\"title_s\">one</field></doc><doc><field name=\"id\">2</field>"
        + "<field name=\"title_s\">two</field></doc></add>");
    Files.writeString(new File(dir, "b.xml").toPath(),
        "<add><doc><field name=\"id\">3</field><field name=\"title_s\">three</field></doc></add>");
    return dir;
  }

  /**
   * With clearCrawlDB false the run keeps what earlier runs recorded; the re-crawl test relies on
   * this to see only changed files.
   */
  private List<PipelineDocument> crawl(File dir, boolean clearCrawlDB) throws Exception {
    Map<String, Object> properties = new HashMap<>();
    properties.put("path", dir.getAbsolutePath());
    properties.put("max_docs", -1);
    // include_paths is a list of regular expressions; this one matches both files by their .xml
    // suffix.
    properties.put("include_paths", List.of(".*\\.xml"));
    List<PipelineDocument> docs = new ArrayList<>();
    // docs::add is the consumer, so the list receives content documents and the trailing commit in
    // the order the engine sends them.
    new StandaloneEngine().runEngine(new StandaloneEngineConfig()
        .setDataSourceId("xml-test").setConfigType("solrxml").setConnectorType("lucid.solrxml")
        .setConnectorName("lucid.solrxml").setConnectorClassName(Connector.class.getName())
        .setDataSourceType(new SolrXMLType()).setFetcher(new SolrXmlFetcher())
        .setDataSourceProperties(properties).setClearCrawlDB(clearCrawlDB), docs::add);
    return docs;
  }

  @Test
  public void solrXmlCrawlSendsEachDocument() throws Exception {
    List<PipelineDocument> docs = crawl(xmlFolder(), true);

    // Three content documents plus one commit makes four.
    assertEquals(4, docs.size());
    Map<String, Object> titles = new HashMap<>();
    // The titles are gathered into a map, so the order of the three content documents among
    // themselves is not checked.
    for (PipelineDocument doc : docs.subList(0, 3)) {
      titles.put(doc.getId(), doc.getFirstFieldValue("title_s"));
    }
    assertEquals(Map.of("1", "one", "2", "two", "3", "three"), titles);
    // The last item carries no id, only the commit command.
    assertNull(docs.get(3).getId());
    assertEquals(List.of(Command.COMMAND_COMMIT), docs.get(3).getCommands());
  }

  @Test
  public void recrawlSendsOnlyChangedFiles() throws Exception {
    File dir = xmlFolder();
    // The first run starts from a cleared crawl database, so all three documents and the commit
    // are sent.
    assertEquals(4, crawl(dir, true).size());
    File a = new File(dir, "a.xml");
    // Moving a.xml's time back one minute makes it differ from what the first run recorded, while
    // b.xml stays unchanged.
    a.setLastModified(a.lastModified() - 60_000);

    List<PipelineDocument> docs = crawl(dir, false);
    // a.xml's two documents plus the commit gives three.
    assertEquals(3, docs.size());
    // a.xml's documents come out in their order within the file.
    assertEquals(List.of("1", "2"), List.of(docs.get(0).getId(), docs.get(1).getId()));
  }
}
