/*
 * Runs the Dropbox connector through the service fixture against a local Dropbox API server that
 * serves a temporary folder tree. Setup clears the whole crawl database folder, so each test
 * starts with no record of earlier crawls. It also points the SDK's host at the loopback address
 * through a system property, which the teardown clears. One test crawls twice to see a removed
 * file deleted from the index, and the other checks the messages for refused properties.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.manager.ServiceFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.solr.common.SolrDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.dropbox.DropboxApi;

/**
 * A Dropbox data source runs from the start against a stand-in of Dropbox's API v1, whose
 * certificate the SDK finds in the trust list that the stand-in writes to the test classes.
 */
public class DropboxCrawlTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  /**
   * The fixture is handed the folder, so the rule chain creates the folder before the service
   * starts and removes it only after the service stops.
   */
  private final ServiceFixture service = new ServiceFixture(folder);
  private Path root;
  private DropboxApi dropbox;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void dropbox() throws Exception {
    FileUtils.deleteQuietly(new File(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR));
    root = folder.newFolder("dropbox").toPath();
    Files.createDirectories(root.resolve("docs/sub"));
    Files.writeString(root.resolve("docs/a.txt"), "first text");
    Files.writeString(root.resolve("docs/sub/b.txt"), "deeper text");
    // The server serves root on port 443 and accepts the same "token" that the properties pass as
    // f.fs.oAuthAccessToken.
    dropbox = new DropboxApi(root, Paths.get(DropboxCrawlTest.class.getResource("/").toURI()), "token", 443);
    System.setProperty(ConfigurationComponent.DROPBOX_HOST, "127.0.0.1");
  }

  @After
  public void stop() throws Exception {
    dropbox.close();
    System.clearProperty(ConfigurationComponent.DROPBOX_HOST);
  }

  /**
   * Returns whether the run succeeded; the run's log is captured in service.out, which each
   * assertion prints on failure.
   */
  private boolean crawl(String properties) throws Exception {
    return service.main.run(service.dataSource("dropbox", "lucid.dropbox", "dropbox", properties));
  }

  @Test
  public void filesAreIndexedWithMetadataAndDeletedWhenGone() throws Exception {
    String properties = "{\"startLinks\": [\"/docs\"], \"f.fs.oAuthAccessToken\": \"token\", \"f.addFileMetadata\": true}";
    assertTrue(service.out.toString(), crawl(properties));
    Map<String, SolrDocument> docs = service.indexedById();
    assertEquals(Set.of("/docs/a.txt", "/docs/sub/b.txt"), docs.keySet());
    assertEquals(Set.of("first text"), Set.copyOf(docs.get("/docs/a.txt").getFieldValues("body_t")));
    // "first text" is 10 bytes, so length_l is 10.
    assertEquals(10L, docs.get("/docs/a.txt").getFirstValue("length_l"));
    // Paths are given from the Dropbox root, so b.txt's parent is "/docs/sub" and not a local
    // folder.
    assertEquals("/docs/sub", docs.get("/docs/sub/b.txt").getFirstValue("parent_s"));

    Files.delete(root.resolve("docs/sub/b.txt"));
    assertTrue(service.out.toString(), crawl(properties));
    // The second crawl has the same data source and properties, so it compares with the first
    // run's crawl database and deletes b.txt's document.
    assertEquals(Set.of("/docs/a.txt"), service.indexedById().keySet());
  }

  @Test
  public void dataSourcesWithoutTokenOrWithBadStartLinksAreRefused() throws Exception {
    assertFalse(crawl("{\"startLinks\": [\"/docs\"]}"));
    // The refusal names the missing property by its full path under properties.
    assertTrue(service.out.toString(), service.out.toString().contains("properties.f.fs.oAuthAccessToken"));
    // Cleared so the next check sees only the second run's messages.
    service.out.reset();
    // "docs/" breaks both start link rules at once, so both messages must appear.
    assertFalse(crawl("{\"startLinks\": [\"docs/\"], \"f.fs.oAuthAccessToken\": \"token\"}"));
    assertTrue(service.out.toString(), service.out.toString().contains("must start with")
        && service.out.toString().contains("must not end with"));
  }
}
