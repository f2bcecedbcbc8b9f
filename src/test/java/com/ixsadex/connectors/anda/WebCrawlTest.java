/*
 * Crawls a generated local web site with the web connector through the service fixture. It checks
 * which pages are indexed, which were even requested, and how robots.txt, a site map, exclude
 * patterns and logins change that. Setup writes linked pages and a robots.txt, starts the site on
 * a free port, then writes the site map, which needs the site's URL. A request log records every
 * requested path. indexed(id) keeps one data source's documents and strips the site URL from their
 * ids.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.manager.ServiceFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.solr.common.SolrDocument;
import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.web.WebSite;

/**
 * Web data sources run from the start against a local web site.
 */
public class WebCrawlTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  /**
   * A concurrent set, as the server's threads add paths while the test reads them.
   */
  private final Set<String> requested = ConcurrentHashMap.newKeySet();
  private Path root;
  private Server site;
  private String url;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void site() throws Exception {
    FileUtils.deleteQuietly(new File(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR, "lucid.web"));
    root = folder.newFolder("site").toPath();
    // The home page links to every top page and to each login-protected page.
    page("index.html", "Home", "Welcome home", "a.html", "private.html", "skip/x.html", "basic/p.html",
        "digest/p.html", "form/p.html", "smart/p.html", "token/p.html");
    page("a.html", "Page A", "Text of A", "deep/one.html");
    page("deep/one.html", "Deep one", "Deep text", "deep/two.html");
    // Reached as index (0), a.html (1), deep/one.html (2) and deep/two.html (3), so depth 2 stops
    // before it.
    page("deep/two.html", "Deep two", "Too deep");
    page("private.html", "Private", "Disallowed by robots.txt");
    page("skip/x.html", "Skipped", "Excluded by a pattern");
    // No page links here, so only the site map can bring it in.
    page("listed.html", "Listed", "Only the site map links here");
    for (String kind : List.of("basic", "digest", "form", "smart", "token")) {
      page(kind + "/p.html", kind + " page", "Behind " + kind);
    }
    Files.writeString(root.resolve("robots.txt"), "User-agent: *\nDisallow: /private.html\n");
    // The site guards the login folders with this user and password.
    site = WebSite.start(0, root, "alice", "s3cret");
    site.setRequestLog((request, response) -> requested.add(request.getRequestURI()));
    url = "http://127.0.0.1:" + WebSite.port(site) + "/";
    Files.writeString(root.resolve("sitemap.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\"><url><loc>" + url + "listed.html</loc></url></urlset>");
  }

  @After
  public void stopSite() throws Exception {
    site.stop();
  }

  private void page(String name, String title, String text, String... links) throws Exception {
    StringBuilder html = new StringBuilder("<html><head><title>" + title + "</title></head><body><p>" + text + "</p>");
    for (String link : links) {
      // Links are root-relative, so they resolve against the site's URL.
      html.append("<a href=\"/").append(link).append("\">").append(link).append("</a> ");
    }
    Files.createDirectories(root.resolve(name).getParent());
    Files.writeString(root.resolve(name), html.append("</body></html>").toString());
  }

  private boolean crawl(String id, String properties) throws Exception {
    // Every crawl here uses depth 2 from the home page.
    return service.main.run(service.dataSource(id, "lucid.web", "web",
        "{\"startLinks\": [\"" + url + "\"], \"depth\": 2" + properties + "}"));
  }

  private Set<String> indexed(String id) throws Exception {
    return service.indexed().stream().filter(doc -> id.equals(doc.getFirstValue("_lw_data_source_s")))
        .map(doc -> doc.getFirstValue("id").toString().substring(url.length())).collect(Collectors.toSet());
  }

  private String credentials(String kind) {
    // Host-and-port credentials, used here for basic and digest logins.
    return ", \"f." + kind + "Auth\": [{\"host\": \"127.0.0.1\", \"port\": " + WebSite.port(site)
        + ", \"userName\": \"alice\", \"password\": \"s3cret\"}]";
  }

  private String form(String kind, String action) {
    // A form login that posts a username and the password, under the given parameter name, to the
    // given action.
    return ", \"f." + kind + "Auth\": [{\"action\": \"" + url + action + "\", \"params\": {\"username\": \"alice\"}, "
        + "\"passwordParamName\": \"password\", \"password\": \"s3cret\"}]";
  }

  @Test
  public void siteIsCrawledWithinItsRulesAndSiteMap() throws Exception {
    assertTrue(service.out.toString(), crawl("site", ", \"excludeRegexes\": [\".*/skip/.*\"], \"f.sitemapURLs\": [\""
        + url + "sitemap.xml\"]"));

    // robots.txt keeps out private.html, the pattern skip/x.html and the depth deep/two.html;
    // listed.html comes only from the site map.
    assertEquals(Set.of("index.html", "a.html", "deep/one.html", "listed.html"), indexed("site"));
    // Checked against requests as well, so these pages were not even fetched.
    assertFalse(requested.contains("/private.html"));
    assertFalse(requested.contains("/skip/x.html"));
    assertFalse(requested.contains("/deep/two.html"));
    SolrDocument home = service.solr.getById("docs", url + "index.html");
    assertEquals(List.of("Home"), home.getFieldValues("title_t"));
    assertTrue(home.getFieldValues("body_t").toString(), home.getFieldValues("body_t").toString().contains("Welcome home"));
    assertTrue(home.getFieldValues("links_ss").contains(url + "a.html"));
  }

  @Test
  public void recrawlDeletesWhatIsGoneFromTheSite() throws Exception {
    assertTrue(service.out.toString(), crawl("recrawl", ""));
    assertTrue(indexed("recrawl").contains("deep/one.html"));

    Files.delete(root.resolve("deep/one.html"));
    page("a.html", "Page A", "Changed text of A", "deep/one.html");
    assertTrue(service.out.toString(), crawl("recrawl", ""));

    // deep/one.html is gone and its document deleted; skip/x.html is indexed, as this data source
    // has no exclude pattern.
    assertEquals(Set.of("index.html", "a.html", "skip/x.html"), indexed("recrawl"));
    assertTrue(service.solr.getById("docs", url + "a.html").getFieldValues("body_t").toString().contains("Changed"));
  }

  @Test
  public void pagesBehindLoginsAreFetchedWithTheirCredentialsOnly() throws Exception {
    assertTrue(crawl("anonymous", ""));
    // Without credentials no login-protected page is indexed.
    assertEquals(Set.of("index.html", "a.html", "deep/one.html", "skip/x.html"), indexed("anonymous"));

    assertTrue(crawl("logins", credentials("basic") + credentials("digest") + form("form", "login")));
    assertTrue(indexed("logins").containsAll(Set.of("basic/p.html", "digest/p.html", "form/p.html")));
    // None of these logins opens the token page.
    assertFalse(indexed("logins").contains("token/p.html"));

    assertTrue(crawl("smart", form("saml", "smart-login")));
    assertTrue(indexed("smart").contains("smart/p.html"));

    // The crawler requests a token from /token, sending client_id as a plain parameter and
    // client_secret as a secret one.
    assertTrue(crawl("token", ", \"f.accessTokenConfig\": {\"f.requestUrl\": \"" + url + "token\", \"f.params\": "
        + "[{\"name\": \"client_id\", \"value\": \"alice\"}], \"f.secretParams\": [{\"name\": \"client_secret\", "
        + "\"value\": \"s3cret\"}]}"));
    assertTrue(indexed("token").contains("token/p.html"));
    // The token data source has no basic credentials, so basic/p.html stays out.
    assertFalse(indexed("token").contains("basic/p.html"));
  }

  @Test
  public void startLinkThatIsNotAUrlIsRefused() throws Exception {
    // A start link that is not a URL fails the run, and the message names startLinks.
    assertFalse(service.main.run(service.dataSource("bad", "lucid.web", "web", "{\"startLinks\": [\"not a url\"]}")));
    assertTrue(service.out.toString(), service.out.toString().contains("startLinks"));
    assertTrue(service.out.toString(), service.out.toString().contains("Invalid StartLink"));
  }
}
