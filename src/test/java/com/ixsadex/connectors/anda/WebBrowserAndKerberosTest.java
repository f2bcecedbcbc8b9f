/*
 * Runs web data sources through the service fixture against a local web site that serves a
 * temporary folder, with one page behind a login form and one behind SPNEGO checked by a local
 * Kerberos KDC. A class-level setup prepares the var.dir folder that the browser workers use: a
 * chromedriver link and an executable shell script that starts the JsEvalTool class on this test's
 * JVM and class path. Each test crawls the same page without and then with the feature, under
 * distinct data source ids, and compares that data source's body_t values.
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
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.web.KerberosSite;
import stubs.web.WebSite;

/**
 * Web data sources that render pages and log in with a browser (Chromium through its web driver),
 * and that authenticate with Kerberos against a local realm.
 */
public class WebBrowserAndKerberosTest {

  /**
   * Appended to a data source's properties, it sets one fetch thread, the Chromium binary and
   * extra Chromium flags.
   */
  private static final String BROWSER = ", \"fetchThreads\": 1, \"f.useHighPerfJsEval\": true, "
      + "\"f.chromeBinaryPath\": \"/usr/bin/chromium\", \"f.chromeExtraCommandLineArgs\": \"--disable-background-networking "
      + "--disable-component-update --disable-sync --no-first-run --disable-dev-shm-usage\"";

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private Path root;
  private File work;
  private SimpleKdcServer kdc;
  private Server site;
  private String url;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  /**
   * The web driver workers' folder (the var.dir setting): the driver, the page evaluation program
   * (a script that runs its stand-in), and the folders they write to.
   */
  @BeforeClass
  public static void varDir() throws Exception {
    // var.dir must be set as a system property; Paths.get throws on null.
    Path varDir = Paths.get(System.getProperty("var.dir"));
    Files.createDirectories(varDir.resolve("work"));
    Files.createDirectories(varDir.resolve("../../log/connectors/connectors-classic"));
    // createSymbolicLink fails if the link already exists, so a leftover link from an earlier run
    // is removed first.
    Files.deleteIfExists(varDir.resolve("chromedriver"));
    Files.createSymbolicLink(varDir.resolve("chromedriver"), Paths.get("/usr/bin/chromedriver"));
    Path tool = varDir.resolve("chrome-remote-interface-js-eval-tool-linux");
    // The script runs the current JVM's command, or "java" when unknown, with the class path in
    // single quotes, and passes all its arguments on.
    Files.writeString(tool, "#!/bin/sh\nexec " + ProcessHandle.current().info().command().orElse("java") + " -cp '"
        + System.getProperty("java.class.path") + "' stubs.webdriver.JsEvalTool \"$@\"\n");
    // Made executable so the workers can start it directly.
    tool.toFile().setExecutable(true);
  }

  @Before
  public void site() throws Exception {
    // Only the web connector's crawl database is deleted, so each test's crawls start fresh.
    FileUtils.deleteQuietly(new File(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR, "lucid.web"));
    root = folder.newFolder("site").toPath();
    Files.createDirectories(root.resolve("smart"));
    Files.createDirectories(root.resolve("kerberos"));
    Files.writeString(root.resolve("script.html"), "<html><head><title>Script</title></head><body><div id=\"out\"></div>"
        + "<script>document.getElementById('out').textContent = 'Written by the script';</script></body></html>");
    Files.writeString(root.resolve("smart/p.html"), "<html><head><title>Smart</title></head><body>Behind the login page</body></html>");
    Files.writeString(root.resolve("kerberos/p.html"), "<html><head><title>Kerberos</title></head><body>Behind SPNEGO</body></html>");
    work = folder.newFolder("kerberos");
    // The KDC writes its files to work; the site reads its service keytab from there, and one
    // crawl reads the user keytab.
    kdc = KerberosSite.startKdc(work, "alice", "s3cret");
    site = WebSite.start(0, root, "alice", "s3cret", new File(work, "http.keytab").toPath());
    // The site started on port 0, so the bound port is read back to build the URL.
    url = "http://127.0.0.1:" + WebSite.port(site) + "/";
  }

  @After
  public void stop() throws Exception {
    site.stop();
    kdc.stop();
  }

  private List<String> crawl(String id, String page, String properties) throws Exception {
    // With depth 0 only the start page is fetched. A document with an empty body_t gives "[]", and
    // a page not indexed gives no entry at all.
    assertTrue(service.out.toString(), service.main.run(service.dataSource(id, "lucid.web", "web",
        "{\"startLinks\": [\"" + url + page + "\"], \"depth\": 0" + properties + "}")));
    return service.indexed().stream().filter(doc -> id.equals(doc.getFirstValue("_lw_data_source_s")))
        .map(doc -> doc.getFieldValues("body_t").toString()).collect(Collectors.toList());
  }

  @Test
  public void scriptsAreRunBeforeThePageIsIndexed() throws Exception {
    // Without crawlJS the div stays empty, because only the script writes its text.
    assertEquals(List.of("[]"), crawl("plain", "script.html", ""));
    assertEquals(List.of("[Written by the script]"), crawl("script", "script.html", ", \"f.crawlJS\": true" + BROWSER));
  }

  @Test
  public void browserFillsTheLoginPageForPagesBehindIt() throws Exception {
    // Without a login nothing is indexed for this data source.
    assertEquals(List.of(), crawl("nologin", "smart/p.html", ""));
    assertEquals(List.of("[Behind the login page]"), crawl("smartjs", "smart/p.html", ", \"f.jsEnabledAuth\": true"
        + BROWSER + ", \"f.samlAuth\": [{\"action\": \"" + url + "smart-login\", \"params\": {\"username\": \"alice\"}, "
        + "\"passwordParamName\": \"password\", \"password\": \"s3cret\"}]"));
  }

  @Test
  public void kerberosLoginFetchesPagesBehindSpnego() throws Exception {
    assertEquals(List.of(), crawl("anonymous", "kerberos/p.html", ""));
    // Logs in with the user keytab, and then, in the crawl below, with a password and an explicit
    // service principal name.
    assertEquals(List.of("[Behind SPNEGO]"), crawl("kerberos", "kerberos/p.html", ", \"f.kerberosEnabled\": true, "
        + "\"f.kerberosPrincipal\": \"alice@EXAMPLE.COM\", \"f.kerberosKeytabFile\": \"" + new File(work, "user.keytab") + "\""));
    assertEquals(List.of("[Behind SPNEGO]"), crawl("spn", "kerberos/p.html", ", \"f.kerberosEnabled\": true, "
        + "\"f.kerberosPrincipal\": \"alice@EXAMPLE.COM\", \"f.kerberosPassword\": \"s3cret\", \"f.kerberosSpn\": \"HTTP@localhost\""));

    // A principal with a wrong password makes the run fail instead of crawling anonymously.
    assertFalse(service.main.run(service.dataSource("wrong", "lucid.web", "web", "{\"startLinks\": [\"" + url
        + "\"], \"f.kerberosEnabled\": true, \"f.kerberosPrincipal\": \"bob@EXAMPLE.COM\", \"f.kerberosPassword\": \"nope\"}")));
    assertTrue(service.out.toString(), service.out.toString().contains("Could not log in as principal bob@EXAMPLE.COM"));
  }
}
