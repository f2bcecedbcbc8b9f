/*
 * Tests the web plug-in through PluginHost against a Jetty site built in a temporary folder: four
 * HTML pages, plus a robots.txt that disallows one of them. One test crawls from the home page and
 * checks which pages are emitted. The other checks that validation rejects an access-token config
 * where a secret parameter reuses a plain parameter's name.
 */
package com.ixsadex.connector.plugins.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.fusion.schema.ValidationError;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.plugin.PluginHost;
import stubs.plugin.PluginHost.Emitted;
import stubs.web.WebSite;

/**
 * The web plug-in, loaded by the example host, crawling a local web site.
 */
public class WebPluginTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private Server site;
  private String url;

  @Before
  public void site() throws Exception {
    // JVM-wide system property, set before the host runs and left set after the test.
    System.setProperty("asyncJobPollEvery", "200");
    Path root = folder.newFolder("site").toPath();
    // index links to a.html and private.html, and a.html links to b.html, so b is reached only on
    // a second hop.
    Files.writeString(root.resolve("index.html"), "<html><head><title>Home</title></head><body><p>Welcome</p>"
        + "<a href=\"/a.html\">a</a> <a href=\"/private.html\">private</a></body></html>");
    Files.writeString(root.resolve("a.html"), "<html><head><title>Page A</title></head><body><p>Text of A</p>"
        + "<a href=\"/b.html\">b</a></body></html>");
    Files.writeString(root.resolve("b.html"), "<html><head><title>Page B</title></head><body><p>Text of B</p></body></html>");
    Files.writeString(root.resolve("private.html"), "<html><body>Disallowed by robots.txt</body></html>");
    // Excludes private.html, which the crawl test expects to be missing from the emitted pages.
    Files.writeString(root.resolve("robots.txt"), "User-agent: *\nDisallow: /private.html\n");
    site = WebSite.start(0, root, "alice", "s3cret");
    // The site was started on port 0, so the real port is read back here; the trailing slash lets
    // page names be appended directly.
    url = "http://127.0.0.1:" + WebSite.port(site) + "/";
  }

  @After
  public void stopSite() throws Exception {
    site.stop();
  }

  @Test
  public void crawlsTheSiteAndEmitsItsPages() throws Exception {
    PluginHost host = new PluginHost(WebPlugin.class.getName(), Map.of("id", "web-plugin", "properties",
        Map.of("startLinks", List.of(url))));
    // A config holding only startLinks must validate with no errors.
    assertEquals(List.of(), host.validate(false));

    List<Emitted> emitted = host.crawl("content");
    // CONTENT emissions keyed by id, with their bytes decoded as UTF-8.
    Map<String, String> pages = emitted.stream().filter(e -> e.kind.equals("CONTENT"))
        .collect(Collectors.toMap(e -> e.id, e -> new String(e.content, StandardCharsets.UTF_8)));
    // Exactly a, b and index, in sorted order; private.html is absent because of robots.txt.
    assertEquals(List.of(url + "a.html", url + "b.html", url + "index.html"),
        pages.keySet().stream().sorted().collect(Collectors.toList()));
    assertTrue(pages.get(url + "a.html").contains("Text of A"));
    // The crawl must also emit a CHECKPOINT with id re-crawl.
    assertTrue(emitted.stream().anyMatch(e -> e.kind.equals("CHECKPOINT") && e.id.equals("re-crawl")));
  }

  @Test
  public void refusesASecretParameterThatReusesAParameterName() throws Exception {
    // client_id is in both params and secretParams, while client_secret is only in secretParams,
    // so exactly one clash is expected.
    Map<String, Object> token = Map.of("requestUrl", url + "token",
        "params", List.of(Map.of("name", "client_id", "value", "app"), Map.of("name", "scope", "value", "read")),
        "secretParams", List.of(Map.of("name", "client_id", "value", "x"), Map.of("name", "client_secret", "value", "y")));
    PluginHost host = new PluginHost(WebPlugin.class.getName(), Map.of("id", "web-plugin", "properties",
        Map.of("startLinks", List.of(url), "crawlAuthenticationConfig", Map.of("accessTokenConfig", token))));

    List<ValidationError> errors = host.validate(false);
    assertEquals(1, errors.size());
    // The single error names the Secret Parameters property and carries the clashing name as its
    // value.
    assertEquals("Secret Parameters", errors.get(0).getProperty());
    assertEquals("client_id", errors.get(0).getValue());
  }
}
