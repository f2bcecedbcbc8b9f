/*
 * Tests the crawl rules against a Jetty site that WebSite.start serves from a temporary folder on
 * a free port. The site logs each request's method and URI, so tests can count what was fetched.
 * Link normalization and content filters run offline. Robots.txt, site maps and form logins fetch
 * from the site through one shared Apache client and a single-thread executor, which stop closes
 * after the site stops. The browser-process test instead starts WebSite in a child JVM and finds
 * it by a folder path on its command line.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.http.HttpCredential;
import com.ixsadex.connectors.webdriver.OSUtils;

import crawler.common.config.CrawlConfig;
import crawler.common.http.FormLogins;
import crawler.common.http.HttpLinkNormalizer;
import crawler.common.http.JsoupFilter;
import crawler.common.http.RobotsTxt;
import crawler.common.http.Sitemaps;
import crawler.common.http.SitemapsContext;
import crawler.common.http.UserAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.web.WebSite;

/**
 * The rules that the web crawl rests on: link normalization, robots.txt, site maps, content
 * filters and form logins.
 */
public class WebRulesTest {

  /**
   * Each test gets a fresh folder, which WebSite.start also receives as its root, so files a test
   * writes there are what the site answers with.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final CloseableHttpClient client = HttpClients.createDefault();
  /**
   * The site's request-log thread writes this list and the test thread reads it, hence a
   * copy-on-write list; entries look like "POST /login".
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private Path root;
  private Server site;
  private String url;

  @Before
  public void site() throws Exception {
    root = folder.getRoot().toPath();
    // Port 0 lets the site pick a free port, read back through WebSite.port to build url; the user
    // name and password given here are the ones the form-login test posts.
    site = WebSite.start(0, root, "alice", "s3cret");
    // Records the method plus the request URI without its query string, which is the text the
    // predicates passed to logged match on.
    site.setRequestLog((request, response) -> requests.add(request.getMethod() + " " + request.getRequestURI()));
    url = "http://127.0.0.1:" + WebSite.port(site) + "/";
  }

  @After
  public void stop() throws Exception {
    site.stop();
    client.close();
    executor.shutdown();
  }

  /**
   * The number of logged requests that match, once it reaches the expected one or a while has
   * passed: the site logs a request after it has answered it.
   */
  private long logged(Predicate<String> request, long expected) throws InterruptedException {
    // Polls for up to five seconds in 20 ms steps; on timeout it still returns a count, so the
    // assertion reports the real number instead of hanging.
    long deadline = System.currentTimeMillis() + 5_000;
    while (requests.stream().filter(request).count() < expected && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    // Counted again after the loop, so a result above expected shows more matching requests than
    // wanted, which fails an equality check such as the single robots.txt fetch.
    return requests.stream().filter(request).count();
  }

  @Test
  public void linksAreNormalized() throws Exception {
    HttpLinkNormalizer plain = new HttpLinkNormalizer(false, false, true);
    // Scheme and host are lower-cased, the default port 80 is dropped, the dot segment is resolved
    // and, with the third flag true, the fragment is removed.
    assertEquals("http://example.com/a/c.html?q=1", plain.normalize("HTTP://Example.COM:80/a/b/../c.html?q=1#top", "UTF-8"));
    // A non-default port stays, while the space and the é are percent-encoded, the é as its two
    // UTF-8 bytes.
    assertEquals("https://example.com:8443/a%20b/%C3%A9", plain.normalize("https://example.com:8443/a b/é", "UTF-8"));
    // An empty path becomes a single slash.
    assertEquals("http://example.com/", plain.normalize("http://example.com", "UTF-8"));
    // With the third flag false the fragment is kept.
    assertEquals("http://example.com/a#top", new HttpLinkNormalizer(false, false, false).normalize("http://example.com/a#top", "UTF-8"));
    // With the first two flags also set, the query is dropped and the extensionless last segment
    // gets a trailing slash, while the next line shows a file name left as it is.
    assertEquals("http://example.com/dir/", new HttpLinkNormalizer(true, true, true).normalize("http://example.com/dir?x=1", "UTF-8"));
    assertEquals("http://example.com/file.html", new HttpLinkNormalizer(true, true, true).normalize("http://example.com/file.html", "UTF-8"));
    // Text that is not a URL and a non-HTTP scheme both raise MalformedURLException.
    assertThrows(MalformedURLException.class, () -> plain.normalize("not a url", "UTF-8"));
    assertThrows(MalformedURLException.class, () -> plain.normalize("mailto:someone@example.com", "UTF-8"));
  }

  @Test
  public void robotsTxtDecidesForTheCrawlersAgent() throws Exception {
    // The group for another agent disallows everything, so the allowed checks below show that the
    // group named for the crawler's agent is the one applied.
    Files.writeString(root.resolve("robots.txt"), "User-agent: other\nDisallow: /\n\n"
        + "User-agent: crawler\nDisallow: /private/\nAllow: /private/open.html\nCrawl-delay: 1\n");
    RobotsTxt robots = new RobotsTxt(new UserAgent("crawler", "", ""), null);
    assertTrue(robots.isAllowed(url + "page.html", client, executor, 5000));
    assertFalse(robots.isAllowed(url + "private/secret.html", client, executor, 5000));
    // The more specific Allow lets this one page through the disallowed directory.
    assertTrue(robots.isAllowed(url + "private/open.html", client, executor, 5000));
    // Three checks but one robots.txt fetch, so the rules fetched once are reused by the same
    // instance.
    assertEquals(1, logged(r -> r.endsWith("/robots.txt"), 1));

    long start = System.currentTimeMillis();
    // With Crawl-delay: 1, two consecutive delay calls on the same host take at least the
    // one-second delay in total.
    robots.delay(url + "a", client, executor, 5000);
    robots.delay(url + "b", client, executor, 5000);
    assertTrue(System.currentTimeMillis() - start >= 1000);

    Files.delete(root.resolve("robots.txt"));
    // A new RobotsTxt fetches again, and with no robots.txt on the site even the formerly
    // disallowed page is allowed.
    assertTrue(new RobotsTxt(new UserAgent("crawler", "", ""), null).isAllowed(url + "private/secret.html", client, executor, 5000));
  }

  @Test
  public void siteMapIndexesAreFollowedAndIncrementalCrawlsSkipOldLinks() throws Exception {
    // The index lists pages.xml and itself; the expected result shows the self-reference adds no
    // links and the call returns.
    Files.writeString(root.resolve("index.xml"), "<?xml version=\"1.0\"?><sitemapindex xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">"
        + "<sitemap><loc>" + url + "pages.xml</loc></sitemap><sitemap><loc>" + url + "index.xml</loc></sitemap></sitemapindex>");
    // One entry's lastmod lies well before now and the other well after, which is what the
    // incremental run separates.
    Files.writeString(root.resolve("pages.xml"), "<?xml version=\"1.0\"?><urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">"
        + "<url><loc>" + url + "old.html</loc><lastmod>2020-01-01</lastmod></url>"
        + "<url><loc>" + url + "new.html</loc><lastmod>2030-01-01</lastmod></url></urlset>");
    CrawlConfig config = new CrawlConfig("sitemaps", null);
    // Without incremental crawling both page links come back whatever their lastmod.
    assertEquals(Set.of(url + "old.html", url + "new.html"), Sitemaps.getLinks(url + "index.xml", client, executor, 5000,
        System.currentTimeMillis(), SitemapsContext.create(config.view(config.getGlobalConfigKey())), null));

    // With the incremental setting, the link whose lastmod is before the passed current time is
    // dropped.
    config.setGlobalString(SitemapsContext.INCREMENTAL_CRAWLING, "true");
    assertEquals(Set.of(url + "new.html"), Sitemaps.getLinks(url + "index.xml", client, executor, 5000,
        System.currentTimeMillis(), SitemapsContext.create(config.view(config.getGlobalConfigKey())), null));
  }

  @Test
  public void contentFiltersKeepIncludedAndDropExcludedElements() {
    Document page = Jsoup.parse("<html><body><div id=\"nav\">menu</div><div class=\"main\">text <span class=\"ad\">ad</span>"
        + "</div><footer>foot</footer></body></html>");
    JsoupFilter filter = new JsoupFilter();
    // Class main and tag footer are kept, span.ad is removed even inside the kept div, and the nav
    // div, matched by no rule, goes, which leaves "text foot".
    filter.addIncludedTagClasses(new String[] {"main"});
    filter.addIncludedTags(new String[] {"footer"});
    filter.addExcludedFilters(new String[] {"span.ad"});
    filter.filter(page);
    assertEquals("text foot", page.body().text());
  }

  @Test
  public void browserProcessesAreFoundByTheirCommandLine() throws Exception {
    // The folder path is a marker unique to this test that appears on the child's command line,
    // which is how the OSUtils lookups find the process.
    String needle = folder.newFolder("needle").getAbsolutePath();
    // Runs WebSite's main in a new JVM with the current java binary and class path, port 0 for a
    // free port, the marker as root, and throwaway credentials.
    Process child = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
        System.getProperty("java.class.path"), WebSite.class.getName(), "0", needle, "u", "p").start();
    try {
      long deadline = System.currentTimeMillis() + 30_000;
      // Allows up to 30 seconds for the child JVM to start; an empty port set means it is not
      // listening yet.
      while (OSUtils.getPortsListenedToByProcess(needle).isEmpty() && System.currentTimeMillis() < deadline) {
        Thread.sleep(100);
      }
      // Exactly the child's pid matches the marker, not this JVM's.
      assertEquals(Set.of((int) child.pid()), OSUtils.getProcessIds(needle));
      assertTrue(OSUtils.getCommandLinesFor(needle).get(0).contains(WebSite.class.getName()));
      int port = OSUtils.getPortsListenedToByProcess(needle).iterator().next();
      // Shows the found port is the child's site, since it answers /smart-login with 200.
      assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(
          URI.create("http://127.0.0.1:" + port + "/smart-login")).build(),
          HttpResponse.BodyHandlers.discarding()).statusCode());
      // killPid must end the child within ten seconds; the finally block force-kills it in every
      // case so no JVM outlives the test.
      OSUtils.killPid((int) child.pid());
      assertTrue(child.waitFor(10, TimeUnit.SECONDS));
    } finally {
      child.destroyForcibly();
    }
  }

  @Test
  public void formLoginsLogInAgainOnlyWhenTheirSessionExpires() throws Exception {
    // A mutable map, so later steps can add a ttl and swap the params.
    Map<String, Object> credential = new HashMap<>(Map.of("type", "form", "action", url + "login",
        "params", Map.of("username", "alice", "password", "s3cret")));
    FormLogins once = new FormLogins(new HttpCredential[] {HttpCredential.getCredential(credential)}, false);
    once.login(client);
    // A second login on the same instance posts nothing more: only one POST reaches /login.
    once.login(client);
    assertEquals(1, logged(r -> r.equals("POST /login"), 1));

    // The ttl of 1.0 has passed after the 5 ms sleep, so the second login posts again: 1 earlier
    // post plus 2 makes 3.
    credential.put("ttl", 1.0);
    FormLogins expiring = new FormLogins(new HttpCredential[] {HttpCredential.getCredential(credential)}, false);
    expiring.login(client);
    Thread.sleep(5);
    expiring.login(client);
    assertEquals(3, logged(r -> r.equals("POST /login"), 3));

    credential.put("params", Map.of("username", "alice", "password", "wrong"));
    // A wrong password makes login throw IOException.
    assertThrows(IOException.class, () -> new FormLogins(new HttpCredential[] {HttpCredential.getCredential(credential)}, false).login(client));
  }
}
