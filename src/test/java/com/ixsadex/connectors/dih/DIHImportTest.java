/*
 * Runs JDBC and mail data sources through the service fixture and checks the documents each one
 * produces. Before each test, an H2 TCP server starts on a free port with an in-memory database
 * named after the temporary folder and filled with two tables. The H2 driver jar is put into a
 * local blob store as a JDBC driver resource. jdbc builds a data source with a main query, a
 * nested tag query and a delta query. The mail test runs a GreenMail IMAPS server and swaps the
 * JVM's default SSL context for one that trusts it.
 */
package com.ixsadex.connectors.dih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixsadex.apollo.blob.BlobConfiguration;
import com.ixsadex.connectors.manager.ServiceFixture;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.solr.common.SolrDocument;
import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.blob.LocalBlobStore;

/**
 * JDBC and mail data sources run from the start: rows of an H2 database, whose driver the blob
 * store serves, and messages of a GreenMail IMAPS mailbox.
 */
public class DIHImportTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private Server database;
  private String url;
  private int port;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void database() throws Exception {
    // Binding port 0 yields a free port, released at once for H2 to take.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // -ifNotExists lets a remote client create the database on its first connection.
    database = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
    // The database is named after the temporary folder, unique per test. DB_CLOSE_DELAY=-1 keeps
    // the in-memory data while no connection is open, and DATABASE_TO_LOWER makes unquoted names
    // lower case.
    url = "jdbc:h2:tcp://127.0.0.1:" + port + "/mem:" + folder.getRoot().getName() + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    sql("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(20), updated TIMESTAMP)",
        "CREATE TABLE tags (item_id INT, tag VARCHAR(20))",
        "INSERT INTO items VALUES (1, 'apple', DATEADD('DAY', -1, CURRENT_TIMESTAMP)), "
            + "(2, 'pear', DATEADD('DAY', -1, CURRENT_TIMESTAMP)), (3, 'plum', DATEADD('DAY', -1, CURRENT_TIMESTAMP))",
        "INSERT INTO tags VALUES (1, 'red'), (1, 'sweet'), (2, 'green')");
    // Reads the jar that holds the H2 driver class and stores it as h2.jar with resource type
    // driver:jdbc.
    try (InputStream jar = org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().openStream()) {
      new LocalBlobStore(null, new BlobConfiguration()).put("h2.jar", jar, Map.of("resourceType", "driver:jdbc"));
    }
  }

  @After
  public void stopDatabase() {
    database.stop();
  }

  /**
   * Opens one connection per call and runs the statements in order on it.
   */
  private void sql(String... statements) throws Exception {
    try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
      for (String sql : statements) {
        statement.execute(sql);
      }
    }
  }

  private File jdbc(String id, String url) throws Exception {
    // The nested query's $ takes each row's id, and the delta query's $ the last index time.
    return service.dataSource(id, "lucid.jdbc", "jdbc", "{\"url\": \"" + url + "\", \"driver\": \"org.h2.Driver\", "
        + "\"sql_select_statement\": \"SELECT id, name FROM items\", \"primary_key\": \"id\", "
        + "\"nested_queries\": [\"SELECT tag FROM tags WHERE item_id = $\"], "
        + "\"delta_sql_query\": \"SELECT id FROM items WHERE updated > $\"}");
  }

  private Map<String, SolrDocument> indexed(String id) throws Exception {
    // Keys are the ids as text, "1" to "3".
    return service.indexed().stream().filter(doc -> id.equals(doc.getFirstValue("_lw_data_source_s")))
        .collect(Collectors.toMap(doc -> doc.getFirstValue("id").toString(), doc -> doc));
  }

  @Test
  public void rowsAreImportedThenOnlyChangedRowsFromTheCheckpoint() throws Exception {
    // Removes configs left in the data source's directory, so the first run starts from nothing.
    DIHConfigurationManager files = new DIHConfigurationManager(new File(DIHConnector.DS_DIR, "shop"));
    files.removeConfigs();
    assertTrue(service.out.toString(), service.main.run(jdbc("shop", url)));
    Map<String, SolrDocument> docs = indexed("shop");
    assertEquals(Set.of("1", "2", "3"), docs.keySet());
    assertEquals("apple", docs.get("1").getFirstValue("name"));
    // The nested query's rows become the multi-valued tag field, in row order.
    assertEquals(List.of("red", "sweet"), docs.get("1").getFieldValues("tag"));

    // Moves row 2's update time an hour ahead, making it the only row past the last index time.
    sql("UPDATE items SET name = 'quince', updated = DATEADD('HOUR', 1, CURRENT_TIMESTAMP) WHERE id = 2");
    // the last index time comes back from the job's checkpoint, not from the file that the first import wrote
    files.removeDihPropFile("shop");
    assertTrue(service.out.toString(), service.main.run(jdbc("shop", url)));
    // The output counter is 1: only the changed row was indexed in the delta run.
    assertEquals(1, service.main.manager().getConnector("lucid.jdbc").getJobStatus("shop").getCounter("output"));
    assertEquals("quince", indexed("shop").get("2").getFirstValue("name"));
  }

  @Test
  public void aWrongConnectionUrlIsRefused() throws Exception {
    // Nothing listens on port 1, so the connection is refused.
    assertFalse(service.main.run(jdbc("wrong", url.replace(":" + port + "/", ":1/"))));
    assertTrue(service.out.toString(), service.out.toString().contains("The import test failed: ConnectException: Connection refused"));
  }

  @Test
  public void aDriverIsRequiredAndJoinsNeedThePrimaryKey() {
    // A missing driver, and a delta query without primary_key, give exactly these two field errors
    // in this order.
    assertEquals(List.of("properties.driver", "properties.primary_key"), JDBCDataSourceValidator.validate(
        Map.of("url", url, "delta_sql_query", "SELECT id FROM items WHERE updated > $")).stream()
        .map(error -> error.field).collect(Collectors.toList()));
    // A manually uploaded driver meets the driver requirement, and nested queries pass once
    // primary_key is set.
    assertEquals(List.of(), JDBCDataSourceValidator.validate(Map.of("url", url, "manually_uploaded_driver", "org.h2.Driver",
        "nested_queries", List.of("SELECT tag FROM tags WHERE item_id = $"), "primary_key", "id")));
  }

  @Test
  public void mailMessagesAreImported() throws Exception {
    // the mail server's certificate is trusted as the setting javax.net.ssl.trustStore would have it
    KeyStore keys = KeyStore.getInstance("PKCS12");
    // Loads GreenMail's bundled certificate store.
    try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
      keys.load(in, "changeit".toCharArray());
    }
    // Keeps the JVM-wide default context, so the finally block can restore it for other tests.
    SSLContext trusted = SSLContext.getDefault();
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    // Only trust managers are set: the client trusts GreenMail's certificate and needs no key of
    // its own.
    context.init(null, trust.getTrustManagers(), null);
    SSLContext.setDefault(context);
    // Port 993, the standard IMAPS port, is fixed; the data source config names only the host.
    GreenMail mail = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
    try {
      mail.start();
      GreenMailUser user = mail.setUser("reader@example.com", "reader", "secret");
      for (String subject : List.of("Hello", "Again")) {
        // Each body is the subject plus " there", so each document can be checked as subject,
        // colon, body.
        user.deliver(GreenMailUtil.createTextEmail("reader@example.com", "writer@example.com", subject,
            subject + " there", mail.getImaps().getServerSetup()));
      }
      boolean ok = service.main.run(service.dataSource("mails", "lucid.jdbc", "mail",
          "{\"username\": \"reader\", \"password\": \"secret\", \"host\": \"127.0.0.1\", "
          + "\"folders\": \"INBOX\", \"batch_size\": 100, \"dih_data_config_xml_provider_class\": \""
          + MailDataConfigXmlProvider.class.getName() + "\"}"));
      assertTrue(service.out.toString(), ok);
      // the type's initial field mapping names the subject title and the content body
      assertEquals(Set.of("Hello: Hello there", "Again: Again there"), indexed("mails").values().stream()
          .map(doc -> doc.getFirstValue("title") + ": " + doc.getFirstValue("body")).collect(Collectors.toSet()));
    } finally {
      // Stops the server and restores the default SSL context even when an assertion fails.
      mail.stop();
      SSLContext.setDefault(trusted);
    }
  }
}
