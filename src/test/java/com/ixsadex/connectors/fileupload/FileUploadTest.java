/*
 * Stores a small text file in a local blob store backed by the fixture's Solr, runs a fileupload
 * data source that names the file, and checks that the indexed document's body_t holds the file's
 * text. RuleChain creates the temporary folder before the fixture starts ZooKeeper, Solr and the
 * service in it, and removes the folder only after the fixture has stopped them.
 */
package com.ixsadex.connectors.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.blob.BlobConfiguration;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.manager.ServiceFixture;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.solr.common.SolrDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.blob.LocalBlobStore;

/**
 * A file upload data source runs from the start on a text file in the blob store.
 */
public class FileUploadTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);

  /**
   * The folder is the outer rule, so it exists before the fixture's before() runs and is deleted
   * only after its after().
   */
  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Test
  public void anUploadedFileIsIndexedWithItsParsedContent() throws Exception {
    // the blob store's collection of manifests
    BlobConfiguration blobs = new BlobConfiguration();
    // The blob store keeps its manifests in this Solr collection, so the core must exist before
    // put is called.
    service.createCore(blobs.solrCollection);
    new LocalBlobStore(new SolrClientFactory(service.solr), blobs).put("notes.txt",
        new ByteArrayInputStream("Meeting notes: ship the release".getBytes(StandardCharsets.UTF_8)),
        Map.of("contentType", "text/plain"));

    // The fileId property matches the key given to put.
    boolean ok = service.main.run(service.dataSource("upload", "lucid.fileupload", "fileupload", "{\"fileId\": \"notes.txt\"}"));
    // The service's printed output is the failure message, so a failed run shows why.
    assertTrue(service.out.toString(), ok);
    // indexed() returns every document in the core "docs", so the upload's document is picked out
    // by its data source field.
    SolrDocument doc = service.indexed().stream().filter(d -> "upload".equals(d.getFirstValue("_lw_data_source_s")))
        .findFirst().orElseThrow();
    assertEquals("Meeting notes: ship the release", doc.getFirstValue("body_t"));
  }
}
