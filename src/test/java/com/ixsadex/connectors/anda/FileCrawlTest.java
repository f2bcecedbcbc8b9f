/*
 * Crawls a temporary folder with the anda file connector through the service fixture, then checks
 * the documents in the embedded Solr collection "docs", the job counters and the crawl database.
 * Setup deletes this data source's crawl database and writes three files, so every test starts
 * with a first crawl. The recrawl test then changes, removes and adds files and checks the second
 * run's counters. The crawl database is read by running MapDBStore's main with stdout redirected.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.manager.ServiceFixture;
import com.ixsadex.connectors.models.JobStatus;

import crawler.crawldb.impl.MapDBStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.solr.common.SolrDocument;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

public class FileCrawlTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private File root;
  /**
   * The crawl database sits under the connector and data source ids, the same "lucid.anda" and
   * "files" that crawl() uses.
   */
  private File crawlDB = Paths.get(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR, "lucid.anda", "files").toFile();

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void files() throws Exception {
    FileUtils.deleteQuietly(crawlDB);
    root = folder.newFolder("files");
    write("a.txt", "plain text");
    write("b.html", "<html><body>a page</body></html>");
    write("sub/c.txt", "nested text");
  }

  private File write(String name, String text) throws Exception {
    File f = new File(root, name);
    // Makes parent folders so nested names such as sub/c.txt can be written.
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
    return f;
  }

  private boolean crawl() throws Exception {
    return service.main.run(service.dataSource("files", "lucid.anda", "file",
        "{\"startLinks\": [\"" + root.getAbsolutePath() + "\"]}"));
  }

  private Set<String> indexedIds() throws Exception {
    return service.indexed().stream().map(d -> (String) d.getFirstValue("id")).collect(Collectors.toSet());
  }

  private JobStatus status() throws Exception {
    // The job status holds the counters of the most recent run of data source "files".
    return service.main.manager().getConnector("lucid.anda").getJobStatus("files");
  }

  @Test
  public void crawlIndexesEachFileWithContentAndMetadata() throws Exception {
    assertTrue(service.out.toString(), crawl());
    assertEquals(Set.of(root + "/a.txt", root + "/b.html", root + "/sub/c.txt"), indexedIds());
    SolrDocument page = service.solr.getById("docs", root + "/b.html");
    assertTrue(page.getFirstValue("body_t").toString().contains("a page"));
    // "<html><body>a page</body></html>" is 32 bytes: 12 for the opening tags, 6 for the text and
    // 14 for the closing tags.
    assertEquals(32L, page.getFirstValue("length_l"));
    assertEquals(root.getAbsolutePath(), page.getFirstValue("parent_s"));
    assertNotNull(page.getFirstValue("lastModified_dt"));
    // All three files are new on a first crawl.
    assertEquals(3, status().getCounter("new"));

    ByteArrayOutputStream dump = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // MapDBStore.main prints to System.out, so output goes to the buffer until the finally block
    // restores stdout, even if main throws.
    System.setOut(new PrintStream(dump, true));
    try {
      MapDBStore.main(new String[] {"read", crawlDB.getAbsolutePath()});
    } finally {
      System.setOut(stdout);
    }
    // The finished map holds five entries, two more than the three indexed files.
    assertTrue(dump.toString(), dump.toString().contains("FINISHED_MAP = 5"));
    assertTrue(dump.toString(), dump.toString().contains("id: " + root + "/sub/c.txt"));
  }

  @Test
  public void recrawlUpdatesDeletesAndAddsWhatChanged() throws Exception {
    assertTrue(service.out.toString(), crawl());
    File page = write("b.html", "<html><body>changed</body></html>");
    // Moves the modification time a minute ahead so the second crawl sees b.html's time differ
    // from the recorded one, even when both writes land within the same clock tick.
    page.setLastModified(page.lastModified() + 60_000);
    new File(root, "a.txt").delete();
    write("d.txt", "added text");

    assertTrue(service.out.toString(), crawl());
    assertEquals(Set.of(root + "/b.html", root + "/sub/c.txt", root + "/d.txt"), indexedIds());
    assertTrue(service.solr.getById("docs", root + "/b.html").getFirstValue("body_t").toString().contains("changed"));
    // Two documents are output (b.html changed, d.txt added); c.txt is unchanged and a.txt counts
    // as deleted.
    assertEquals(2, status().getCounter("output"));
    assertEquals(1, status().getCounter("new"));
    assertEquals(1, status().getCounter("deleted"));
  }

  @Test
  public void missingStartPathIsRefused() throws Exception {
    // Removing the start folder makes the data source fail before any crawl.
    FileUtils.deleteDirectory(root);
    assertFalse(crawl());
    assertTrue(service.out.toString(), service.out.toString().contains("does not exist"));
  }
}
