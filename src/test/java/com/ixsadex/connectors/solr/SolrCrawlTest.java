/*
 * Copies documents from a core named source into the index through the solr data source, and
 * checks which documents and fields arrive. Setup creates the core with five documents, each with
 * an id, a title, a color and a size, and commits them. One test applies filters, a field list and
 * a small page size. The other test checks refusals for an unreachable server and for naming both
 * a base URL and a ZooKeeper host.
 */
package com.ixsadex.connectors.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.manager.ServiceFixture;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * Solr data sources run from the start against the local Solr, copying a source core's documents
 * into the collection "docs".
 */
public class SolrCrawlTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void source() throws Exception {
    service.createCore("source");
    // Each row is id, color, size. Only a, b and e are both red and big, since c is small and d is
    // blue.
    String[][] rows = {{"a", "red", "big"}, {"b", "red", "big"}, {"c", "red", "small"}, {"d", "blue", "big"}, {"e", "red", "big"}};
    for (String[] row : rows) {
      SolrInputDocument doc = new SolrInputDocument("id", row[0], "title_t", "fruit " + row[0], "color_s", row[1]);
      doc.addField("size_s", row[2]);
      service.solr.add("source", doc);
    }
    // The commit makes the documents searchable before any crawl reads them.
    service.solr.commit("source");
  }

  private boolean crawl(String id, String properties) throws Exception {
    return service.main.run(service.dataSource(id, "lucid.solr", "solr", properties));
  }

  @Test
  public void selectedDocumentsAreCopiedPageByPage() throws Exception {
    // The comma-separated filters must both hold, giving three matches. With a page size of 2,
    // those three matches take two pages.
    boolean ok = crawl("copy", "{\"solr_base_url\": \"" + service.solr.getBaseURL() + "\", \"source_collection\": \"source\", "
        + "\"solr_filter_queries\": \"color_s:red,size_s:big\", \"solr_field_list\": \"title_t, size_s\", \"solr_page_size\": 2}");
    assertTrue(service.out.toString(), ok);
    // Keeps only documents written by this data source, keyed by the id copied from the source
    // core.
    Map<String, SolrDocument> docs = service.indexed().stream().filter(doc -> "copy".equals(doc.getFirstValue("_lw_data_source_s")))
        .collect(Collectors.toMap(doc -> doc.getFirstValue("id").toString(), doc -> doc));
    assertEquals(Set.of("a", "b", "e"), docs.keySet());
    assertEquals("fruit e", docs.get("e").getFirstValue("title_t"));
    assertEquals("big", docs.get("e").getFirstValue("size_s"));
    // only the listed fields are read
    assertNull(docs.get("e").getFirstValue("color_s"));
  }

  @Test
  public void unreachableOrAmbiguousSolrIsRefused() throws Exception {
    // The test expects nothing to answer at port 1, so validation fails and names the
    // solr_base_url field and its value.
    assertFalse(crawl("down", "{\"solr_base_url\": \"http://127.0.0.1:1/solr\", \"source_collection\": \"source\"}"));
    assertTrue(service.out.toString(), service.out.toString().contains("field=properties.solr_base_url, value=http://127.0.0.1:1/solr"));
    // solr_base_url and zk_host_string may not both be set. Giving both is refused even though the
    // base URL itself works.
    assertFalse(crawl("both", "{\"solr_base_url\": \"" + service.solr.getBaseURL() + "\", \"zk_host_string\": \"127.0.0.1:2181\"}"));
    assertTrue(service.out.toString(), service.out.toString().contains("Exactly one of solr_base_url and zk_host_string"));
  }
}
