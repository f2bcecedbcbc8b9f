/*
 * Checks three crawl rules in isolation: which links LinkChecker accepts, how a standalone engine
 * run is held to a depth and a byte-size limit, and which items each refresh policy picks. The
 * first and third tests call the classes directly. The second runs the whole engine over a
 * temporary folder and collects document ids through its callback. Each test builds its own
 * objects, so the tests share nothing but the temporary folder rule.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.anda.type.FileAndaType;
import com.ixsadex.connectors.engine.StandaloneEngine;
import com.ixsadex.connectors.engine.StandaloneEngineConfig;

import crawler.common.CrawlItem;
import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;
import crawler.common.LinkChecker;
import crawler.common.refresh.ChainedRefreshPolicy;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.refresh.impl.ErrorsRefreshPolicy;
import crawler.common.refresh.impl.FetchedDateRefreshPolicy;
import crawler.common.refresh.impl.IDRegexMatchRefreshPolicy;
import crawler.common.refresh.impl.IDStartsWithRefreshPolicy;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrawlRulesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void linksMustBeInTheTreeIncludedAndNotExcluded() throws Exception {
    LinkChecker checker = new LinkChecker(10, false);
    checker.addTreeRegexes(LinkChecker.makeTreeRegexes(new String[] {"/data/docs", "http://www.example.com/wiki"},
        new String[] {"*"}, new String[] {"www."}, false, false));
    // Extensions may be given with or without a leading dot, and the b.HTML assertion shows the
    // match ignores case with these arguments.
    checker.addIncludeExtRegexes(checker.makeExtRegexes(new String[] {"txt", ".html"}, true));
    checker.addExcludeRegexes(new String[] {".*/private/.*"});
    // All tree, extension and exclude regexes are added before compile, and every isLegalLink call
    // comes after it.
    checker.compile();

    assertTrue(checker.isLegalLink("/data/docs/a.txt"));
    assertTrue(checker.isLegalLink("/data/docs/sub/b.HTML"));
    assertTrue(checker.isLegalLink("http://example.com/wiki/page.html"));
    // "/data/docsother" starts with the same characters as "/data/docs", so this case proves the
    // tree is matched by folder and not by plain string prefix.
    assertFalse("outside the tree", checker.isLegalLink("/data/docsother/a.txt"));
    assertTrue("on the start link's host", checker.isLegalLink("http://www.example.com/blog/page.html"));
    // A host whose name only begins with the start link's host is a different host.
    assertFalse("another host", checker.isLegalLink("http://www.example.com.org/wiki/page.html"));
    assertFalse("extension not included", checker.isLegalLink("/data/docs/a.pdf"));
    assertFalse("excluded", checker.isLegalLink("/data/docs/private/a.txt"));

    LinkChecker hostAndPath = new LinkChecker(10, false);
    // With no host prefixes and the last flag set, the tree keeps to the start link's path, yet
    // the https link below is accepted, so the scheme does not count.
    hostAndPath.addTreeRegexes(LinkChecker.makeTreeRegexes(new String[] {"http://www.example.com/wiki"}, new String[] {"*"},
        null, false, true));
    hostAndPath.compile();
    assertTrue(hostAndPath.isLegalLink("https://www.example.com/wiki/page.html"));
    assertFalse("outside the start link's path", hostAndPath.isLegalLink("http://www.example.com/blog/page.html"));
  }

  @Test
  public void crawlKeepsToItsDepthAndSizeLimits() throws Exception {
    // Three files cover the limits: small.txt is 5 bytes, large.txt is 28 bytes against the
    // 20-byte limit, and deep.txt sits one folder lower than the others.
    File root = folder.newFolder("files");
    Files.writeString(new File(root, "small.txt").toPath(), "small");
    Files.writeString(new File(root, "large.txt").toPath(), "a file larger than the limit");
    new File(root, "sub").mkdir();
    Files.writeString(new File(root, "sub/deep.txt").toPath(), "deep");

    Set<String> ids = new HashSet<>();
    // setClearCrawlDB(true) drops items from earlier runs, so only this run's documents reach the
    // callback.
    new StandaloneEngine().runEngine(new StandaloneEngineConfig()
        .setDataSourceId("limits").setConfigType("file").setConnectorType("lucid.anda").setConnectorName("lucid.anda")
        .setConnectorClassName(AndaConnector.class.getName()).setDataSourceType(new FileAndaType())
        .setFetcher(new AndaFetcher(null)).setClearCrawlDB(true)
        .setDataSourceProperties(Map.of("startLinks", List.of(root.getAbsolutePath()), "depth", 1, "f.maxSizeBytes", 20)),
        (PipelineDocument doc) -> {
          // Only documents that carry an id are counted.
          if (null != doc.getId()) {
            ids.add(doc.getId());
          }
        });

    // Only small.txt is left: large.txt's 28 bytes exceed the 20-byte limit, and sub/deep.txt is
    // two steps below the start folder, past depth 1.
    assertEquals(Set.of(root + "/small.txt"), ids);
  }

  @Test
  public void refreshPoliciesPickTheirItems() throws Exception {
    CrawlItem fresh = new CrawlItem("/data/docs/a.txt", null);
    fresh.setFetchedDate(System.currentTimeMillis());
    CrawlItem old = new CrawlItem("/data/archive/b.txt", null);
    // 3,600,000 ms is one hour, far past the 600 given to FetchedDateRefreshPolicy below, while
    // fresh and failed are stamped now.
    old.setFetchedDate(System.currentTimeMillis() - 3_600_000);
    CrawlItem failed = new CrawlItem("/data/docs/c.pdf", null);
    failed.setFetchedDate(System.currentTimeMillis());
    failed.setError(new CrawlItemException("unreadable", CrawlPhase.FETCH));
    List<CrawlItem> items = List.of(fresh, old, failed);

    assertEquals(Set.of(failed), refreshed(new ErrorsRefreshPolicy(), items));
    assertEquals(Set.of(old), refreshed(new FetchedDateRefreshPolicy(600), items));
    assertEquals(Set.of(old), refreshed(new IDStartsWithRefreshPolicy(new String[] {"/data/archive/"}), items));
    // The regex must cover the whole id, so a.txt and b.txt match and c.pdf does not.
    assertEquals(Set.of(fresh, old), refreshed(new IDRegexMatchRefreshPolicy(new String[] {".*\\.txt"}), items));
    // With the flag false, an item is refreshed when either policy picks it: failed by its error
    // and old by its age.
    assertEquals(Set.of(old, failed), refreshed(
        new ChainedRefreshPolicy(List.of(new ErrorsRefreshPolicy(), new FetchedDateRefreshPolicy(600)), false), items));
  }

  /**
   * Collected into a set, so the comparison ignores item order.
   */
  private static Set<CrawlItem> refreshed(RefreshPolicy policy, List<CrawlItem> items) {
    return items.stream().filter(policy::shouldRefresh).collect(Collectors.toSet());
  }
}
