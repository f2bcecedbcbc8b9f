/*
 * Runs the Azure blob and table data sources through the service fixture against a local Azurite
 * emulator and checks what ends up indexed. Before each test, Azurite starts on two free ports and
 * its endpoints are set as a system property, cleared again afterwards. A container of three files
 * and a table of three rows are then loaded. crawl builds a data source from the emulator's
 * account and key plus per-test properties and runs it, and indexed picks that source's documents
 * keyed by blob path or row id.
 */
package com.ixsadex.connectors.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.connectors.manager.ServiceFixture;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableOperation;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.solr.common.SolrDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.azure.Azurite;

/**
 * Azure blob and table data sources run from the start against Azurite.
 */
public class AzureCrawlTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private Azurite azurite;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  private static int freePort() throws Exception {
    // Binding port 0 makes the OS pick a free port, which is released at once for Azurite to take.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Before
  public void azurite() throws Exception {
    azurite = new Azurite(folder.newFolder("azurite").toPath(), freePort(), freePort());
    System.setProperty(ConfigurationComponent.AZURE_ENDPOINTS, azurite.endpoints());
    Path files = folder.newFolder("files").toPath();
    Files.createDirectories(files.resolve("sub"));
    Files.writeString(files.resolve("a.txt"), "first blob");
    Files.writeString(files.resolve("sub/b.txt"), "second blob");
    // One hundred bytes, over the 50-byte max_bytes of the blob test, while the other two files
    // hold 10 and 11 bytes.
    Files.writeString(files.resolve("big.txt"), "x".repeat(100));
    // Uploads the folder tree into container docs; the tests expect sub/b.txt as a blob name with
    // its folder prefix.
    azurite.copy(files, "docs");
    CloudTable table = azurite.account().createCloudTableClient().getTableReference("people");
    table.create();
    // Each row is partition key, row key, name and age; two share one partition and one has
    // another, which the table filter separates.
    for (Object[] row : new Object[][] {{"staff", "1", "alice", 41}, {"staff", "2", "bob", 35}, {"guests", "3", "carol", 29}}) {
      DynamicTableEntity entity = new DynamicTableEntity((String) row[0], (String) row[1]);
      entity.getProperties().put("name", new EntityProperty((String) row[2]));
      entity.getProperties().put("age", new EntityProperty((Integer) row[3]));
      // Score and active are set on every row, to check double and boolean columns.
      entity.getProperties().put("score", new EntityProperty(9.5));
      entity.getProperties().put("active", new EntityProperty(true));
      table.execute(TableOperation.insert(entity));
    }
  }

  @After
  public void stop() throws Exception {
    azurite.close();
    // Cleared so the endpoints do not leak into later tests in the same JVM.
    System.clearProperty(ConfigurationComponent.AZURE_ENDPOINTS);
  }

  private boolean crawl(String id, String properties) throws Exception {
    // Properties are spliced into the JSON as they are, so callers pass valid JSON fragments with
    // their own quoting.
    return service.main.run(service.dataSource(id, "lucid.azure", "azure", "{\"storage_account\": \"" + Azurite.ACCOUNT
        + "\", \"token_secret\": \"" + Azurite.KEY + "\", " + properties + "}"));
  }

  private Map<String, SolrDocument> indexed(String id) throws Exception {
    // Everything up to /docs/ is stripped, so blob keys read as a.txt or sub/b.txt, while row ids
    // such as staff-1 have no such part and stay as they are.
    return service.indexed().stream().filter(doc -> id.equals(doc.getFirstValue("_lw_data_source_s")))
        .collect(Collectors.toMap(doc -> doc.getFirstValue("id").toString().replaceFirst(".*/docs/", ""), doc -> doc));
  }

  @Test
  public void blobsAreIndexedWithMetadataAndDeletedWhenGone() throws Exception {
    String properties = "\"service_type\": \"Azure Blob\", \"storage_container\": \"docs\", \"max_bytes\": 50";
    // The fixture's output is the failure message, so a failed run shows its log.
    assertTrue(service.out.toString(), crawl("blobs", properties));
    Map<String, SolrDocument> docs = indexed("blobs");
    // big.txt is larger than max_bytes
    assertEquals(Set.of("a.txt", "sub/b.txt"), docs.keySet());
    assertEquals("first blob", docs.get("a.txt").getFirstValue("body_t"));
    // Content-Length carries the blob size as text: ten bytes for the first blob.
    assertEquals("10", docs.get("a.txt").getFirstValue("Content-Length"));

    // Deleting a blob and crawling again removes its document, leaving only a.txt.
    azurite.account().createCloudBlobClient().getContainerReference("docs").getBlockBlobReference("sub/b.txt").delete();
    assertTrue(service.out.toString(), crawl("blobs", properties));
    assertEquals(Set.of("a.txt"), indexed("blobs").keySet());
  }

  @Test
  public void tableRowsAreIndexedWithTypedColumnsAndFiltered() throws Exception {
    // The filter keeps the staff partition, so the third row never becomes a document.
    assertTrue(service.out.toString(), crawl("rows", "\"service_type\": \"Azure Table\", \"tables\": \"people\", "
        + "\"table_filter_statement\": \"PartitionKey eq 'staff'\""));
    Map<String, SolrDocument> docs = indexed("rows");
    // Row documents are keyed as partition, dash, row key.
    assertEquals(Set.of("staff-1", "staff-2"), docs.keySet());
    // Column names get a suffix by type: the integer age comes back as a Long in age_l, and the
    // double and boolean as strings.
    assertEquals(41L, docs.get("staff-1").getFirstValue("age_l"));
    assertEquals("alice", docs.get("staff-1").getFirstValue("name_s"));
    assertEquals("9.5", docs.get("staff-1").getFirstValue("score_d"));
    assertEquals("true", docs.get("staff-1").getFirstValue("active_b"));
  }

  @Test
  public void missingContainersAndTablesAreRefused() throws Exception {
    // A missing container or table makes the run return false and log a message naming it.
    assertFalse(crawl("nocontainer", "\"service_type\": \"Azure Blob\", \"storage_container\": \"missing\""));
    assertTrue(service.out.toString(), service.out.toString().contains("The Azure storage container: missing does not exist"));
    assertFalse(crawl("notable", "\"service_type\": \"Azure Table\", \"tables\": \"missing\""));
    assertTrue(service.out.toString(), service.out.toString().contains("The Azure table: missing does not exist"));
  }
}
