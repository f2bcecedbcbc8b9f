/*
 * Runs the FTP, SFTP and S3 connectors end to end through service.main.run against a FileServers
 * instance serving one temporary folder of three files, then reads back the documents that were
 * indexed. Every test starts from an empty crawl database and new servers, and stop clears the S3
 * endpoint and SSH directory properties that a test may set. The shared scenario is
 * crawlAndRecrawl: a first crawl, then one file edited and one deleted, then a second crawl whose
 * documents must follow both changes.
 */
package com.ixsadex.connectors.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.manager.ServiceFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.fs.FileServers;

/**
 * FTP, SFTP and S3 data sources run from the start against local servers of one folder.
 */
public class FileServerCrawlTest {

  /**
   * Only the SFTP test sets this property, to the folder where it writes known_hosts, but stop
   * clears it after every test.
   */
  private static final String SSH_DIR = "vfs.sftp.sshdir";

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private Path root;
  private FileServers servers;

  /**
   * folder is the outer rule, so the temporary folder exists before the service fixture starts and
   * is deleted only after it stops.
   */
  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void servers() throws Exception {
    // Removes the crawl database of earlier runs, so each data source's first crawl finds every
    // file new.
    FileUtils.deleteQuietly(new File(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR));
    root = folder.newFolder("files").toPath();
    write("a.txt", "first text");
    write("sub/b.html", "<html><head><title>Page B</title></head><body>text of b</body></html>");
    write("sub/deeper/c.txt", "deep text");
    // A port of 0 lets each server take a free port, which the tests read back through the
    // getters; the user and password are the ones crawl sends.
    servers = new FileServers(root, "alice", "s3cret", 0, 0, 0);
    System.setProperty(ConfigurationComponent.S3_ENDPOINT, "http://127.0.0.1:" + servers.getS3Port());
  }

  @After
  public void stop() throws Exception {
    servers.close();
    System.clearProperty(ConfigurationComponent.S3_ENDPOINT);
    System.clearProperty(SSH_DIR);
  }

  private void write(String name, String text) throws Exception {
    Path file = root.resolve(name);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  /**
   * properties is pasted in before the closing brace, so it must be empty or begin with a comma,
   * e.g. ", \"max_bytes\": 9" gives {"url": ..., "password": "s3cret", "max_bytes": 9}.
   */
  private boolean crawl(String id, String connector, String type, String url, String properties) throws Exception {
    return service.main.run(service.dataSource(id, connector, type, "{\"url\": \"" + url
        + "\", \"username\": \"alice\", \"password\": \"s3cret\"" + properties + "}"));
  }

  /**
   * The text of the data source's documents, by the path of their URI.
   */
  private Map<String, String> indexed(String id, String url) throws Exception {
    return service.indexed().stream().filter(doc -> id.equals(doc.getFirstValue("_lw_data_source_s")))
        .collect(Collectors.toMap(doc -> doc.getFirstValue("id").toString().substring(url.length()),
            doc -> String.valueOf(doc.getFieldValues("body_t"))));
  }

  private void crawlAndRecrawl(String id, String connector, String type, String url) throws Exception {
    assertTrue(service.out.toString(), crawl(id, connector, type, url, ""));
    Map<String, String> docs = indexed(id, url);
    // Three files give three documents, because directories are indexed only when
    // index_directories is set.
    assertEquals(docs.keySet().toString(), 3, docs.size());
    assertEquals("[first text]", docs.get("a.txt"));
    assertTrue(docs.get("sub/deeper/c.txt"), docs.get("sub/deeper/c.txt").contains("deep text"));
    // "first text" is 10 bytes, the size stored in length_l.
    assertEquals(10L, service.solr.getById("docs", url + "a.txt").getFirstValue("length_l"));

    write("a.txt", "second text");
    // A modification time two minutes ahead differs from the one seen by the first crawl, so the
    // recrawl takes the file as changed.
    root.resolve("a.txt").toFile().setLastModified(System.currentTimeMillis() + 120_000);
    Files.delete(root.resolve("sub/deeper/c.txt"));
    assertTrue(service.out.toString(), crawl(id, connector, type, url, ""));
    docs = indexed(id, url);
    // The deleted c.txt's document must be removed, leaving a.txt and sub/b.html.
    assertEquals(docs.keySet().toString(), 2, docs.size());
    assertEquals("[second text]", docs.get("a.txt"));
  }

  @Test
  public void ftpDataSourceIndexesAndRecrawlsTheServersFiles() throws Exception {
    crawlAndRecrawl("ftp", "lucid.ftp", "ftp", "ftp://127.0.0.1:" + servers.getFtpPort() + "/");
    assertTrue(service.solr.getById("docs", "ftp://127.0.0.1:" + servers.getFtpPort() + "/sub/b.html")
        .getFieldValues("title_t").contains("Page B"));
  }

  @Test
  public void sftpDataSourceIndexesAndRecrawlsTheServersFiles() throws Exception {
    // a server is refused until its host key is known
    Path ssh = folder.newFolder("ssh").toPath();
    System.setProperty(SSH_DIR, ssh.toString());
    // With an empty SSH folder the host key is unknown and the run fails; the same URL is crawled
    // once the server's known_hosts line is written.
    assertFalse(crawl("unknown", "lucid.ftp", "ftp", "sftp://127.0.0.1:" + servers.getSftpPort() + "/", ""));
    Files.writeString(ssh.resolve("known_hosts"), servers.getSftpKnownHost() + "\n");
    crawlAndRecrawl("sftp", "lucid.ftp", "ftp", "sftp://127.0.0.1:" + servers.getSftpPort() + "/");
    assertEquals("-rw-r--r--", service.solr.getById("docs", "sftp://127.0.0.1:" + servers.getSftpPort() + "/a.txt")
        .getFirstValue("acl_ss"));
  }

  @Test
  public void s3DataSourceIndexesAndRecrawlsTheBucketsObjects() throws Exception {
    crawlAndRecrawl("s3", "lucid.s3", "s3", "s3://files/");
  }

  @Test
  public void unreachableServersAreRefusedWhenAccessIsVerified() throws Exception {
    // Nothing is expected to listen on port 1, so every run against this URL fails.
    String closed = "ftp://127.0.0.1:1/";
    assertFalse(crawl("down", "lucid.ftp", "ftp", closed, ""));
    assertTrue(service.out.toString(), service.out.toString().contains("is not valid") && service.out.toString().contains("properties.url"));
    // The output is reset between runs so each check sees only the last run's messages.
    service.out.reset();
    assertFalse(crawl("nobucket", "lucid.s3", "s3", "s3://missing/", ""));
    assertTrue(service.out.toString(), service.out.toString().contains("is not valid"));
    service.out.reset();
    // With verify_access false the URL is not checked up front, so no "is not valid" message
    // appears and the run fails during the crawl instead.
    assertFalse(crawl("unverified", "lucid.ftp", "ftp", closed, ", \"verify_access\": false"));
    assertFalse(service.out.toString(), service.out.toString().contains("is not valid"));
    assertTrue(service.out.toString(), service.out.toString().contains("EXCEPTION"));
  }

  @Test
  public void crawlRulesDecideWhichFilesAreIndexed() throws Exception {
    String url = "ftp://127.0.0.1:" + servers.getFtpPort() + "/";
    // crawl_depth 1 keeps only the top level: a.txt and the folder sub/ itself, a document because
    // index_directories is on.
    assertTrue(service.out.toString(), crawl("shallow", "lucid.ftp", "ftp", url, ", \"crawl_depth\": 1, \"index_directories\": true"));
    assertEquals(Set.of("a.txt", "sub/"), indexed("shallow", url).keySet());

    assertTrue(service.out.toString(), crawl("html", "lucid.ftp", "ftp", url, ", \"include_extensions\": [\"html\"]"));
    assertEquals(Set.of("sub/b.html"), indexed("html", url).keySet());

    // max_bytes 9 drops a.txt (10 bytes) and b.html (longer still), while c.txt's "deep text" is
    // exactly 9 bytes, so the limit is inclusive and only it remains.
    assertTrue(service.out.toString(), crawl("small", "lucid.ftp", "ftp", url, ", \"max_bytes\": 9"));
    assertEquals(Set.of("sub/deeper/c.txt"), indexed("small", url).keySet());

    // exclude_paths rules out c.txt and max_docs lets just one of the other two through.
    assertTrue(service.out.toString(), crawl("few", "lucid.ftp", "ftp", url, ", \"max_docs\": 1, \"exclude_paths\": [\".*/deeper/.*\"]"));
    assertEquals(1, indexed("few", url).size());
    assertFalse(indexed("few", url).containsKey("sub/deeper/c.txt"));

    // A run that max_docs ends early keeps the documents of the files it did not reach.
    assertTrue(service.out.toString(), crawl("capped", "lucid.ftp", "ftp", url, ""));
    // Future modification times mark all three files as changed, so the capped rerun stops after
    // re-fetching one while the other two documents must stay.
    for (String name : new String[] {"a.txt", "sub/b.html", "sub/deeper/c.txt"}) {
      root.resolve(name).toFile().setLastModified(System.currentTimeMillis() + 120_000);
    }
    assertTrue(service.out.toString(), crawl("capped", "lucid.ftp", "ftp", url, ", \"max_docs\": 1"));
    assertEquals(3, indexed("capped", url).size());
  }
}
