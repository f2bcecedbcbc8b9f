/*
 * Tests an Alfresco data source end to end. A local AlfrescoServer holds two folders of text files
 * with read ACLs, and ServiceFixture runs the data source and indexes into Solr. The tests then
 * query the docs collection. One test crawls, changes the repository and crawls again to check
 * updates, deletions and ACL changes. The other checks the security filter for two users in
 * different groups.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.manager.ServiceFixture;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlEntryImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlPrincipalDataImpl;
import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.cmis.AlfrescoServer;

/**
 * An Alfresco data source runs from the start against a CMIS repository, and its documents are
 * trimmed by the Alfresco groups of the searching user.
 */
public class AlfrescoCrawlTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  /**
   * The fixture is built on the temporary folder, so the RuleChain below has to set up the folder
   * before the service.
   */
  private final ServiceFixture service = new ServiceFixture(folder);
  private AlfrescoServer alfresco;
  private Session session;

  /**
   * The outer rule goes first: folder is created before service and torn down after it.
   */
  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void repository() throws Exception {
    // Removes any crawl database left by an earlier test, so the first crawl of each test starts
    // with no stored items.
    FileUtils.deleteQuietly(new File(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR));
    // One user in GROUP_finance and one in no group; port 0 takes a free port.
    alfresco = new AlfrescoServer(0, Map.of("bob", List.of("GROUP_finance"), "carol", List.of()));
    session = alfresco.session();
    // public is readable by everyone and finance only by GROUP_finance, and both sit directly
    // under the repository root.
    copy("public", Map.of("readme.txt", "read me", "old.txt", "old text"), AlfrescoServer.EVERYONE);
    copy("finance", Map.of("q1.txt", "quarterly numbers"), "GROUP_finance");
  }

  private void copy(String name, Map<String, String> files, String reader) throws Exception {
    // A fresh temp folder per call, so the tree copied from its root holds only this one named
    // folder.
    Path local = folder.newFolder().toPath().resolve(name);
    Files.createDirectories(local);
    for (Map.Entry<String, String> file : files.entrySet()) {
      Files.writeString(local.resolve(file.getKey()), file.getValue());
    }
    // Copies from the parent, so the named folder itself becomes a repository folder, with the
    // given reader list granted read access.
    AlfrescoServer.copy(session, local.getParent(), session.getRootFolder(), List.of(reader));
  }

  @After
  public void stop() throws Exception {
    alfresco.close();
  }

  private boolean crawl() throws Exception {
    // Runs one crawl of the data source and returns whether it succeeded; enable_security_trimming
    // is passed as an empty object.
    return service.main.run(service.dataSource("alfresco", "lucid.cmis", "alfresco", "{\"f.cmis_repo_url\": \""
        + alfresco.getAtomUrl() + "\", \"f.cmis_username\": \"Admin\", \"f.cmis_password\": \"admin\", "
        + "\"enable_security_trimming\": {}}"));
  }

  /**
   * The documents that the filter admits, by their CMIS name.
   */
  private Map<String, Map<String, Object>> indexed(String filter) throws Exception {
    // Adds the filter on top of a match-all query and keys results by their first cmis:name, so
    // two results with one name would make toMap throw.
    return service.solr.query("docs", new SolrQuery("*:*").addFilterQuery(filter)).getResults().stream()
        .collect(Collectors.toMap(doc -> doc.getFirstValue("cmis:name").toString(), doc -> doc));
  }

  private Document document(String path) {
    return (Document) session.getObjectByPath(path);
  }

  @Test
  public void repositoryIsIndexedWithContentPropertiesAndAclsAndRecrawled() throws Exception {
    // The service output becomes the failure message, showing why a crawl failed.
    assertTrue(service.out.toString(), crawl());
    Map<String, Map<String, Object>> docs = indexed("*:*");
    // Folders are indexed as well as files, so five names in all.
    assertEquals(Set.of("public", "readme.txt", "old.txt", "finance", "q1.txt"), docs.keySet());
    assertEquals(List.of("quarterly numbers"), docs.get("q1.txt").get("body_t"));
    assertEquals(List.of("cmis:document"), docs.get("q1.txt").get("cmis:objectTypeId"));
    // An ACL value joins the group and the permission with __, so GROUP_finance with cmis:read
    // gives GROUP_finance__cmis_read.
    assertEquals(List.of("GROUP_finance__cmis_read"), docs.get("q1.txt").get("acls_ss"));

    byte[] text = "read me again".getBytes(StandardCharsets.UTF_8);
    // Before the second crawl, readme gets new content, old.txt is deleted, and q1.txt gains a
    // reader while its content stays the same.
    document("/public/readme.txt").setContentStream(session.getObjectFactory().createContentStream("readme.txt",
        text.length, "text/plain", new ByteArrayInputStream(text)), true);
    document("/public/old.txt").delete();
    // a new reader of an unchanged document counts too
    document("/finance/q1.txt").applyAcl(List.<Ace>of(new AccessControlEntryImpl(
        new AccessControlPrincipalDataImpl("GROUP_audit"), List.of("cmis:read"))), null, AclPropagation.OBJECTONLY);
    assertTrue(service.out.toString(), crawl());
    docs = indexed("*:*");
    // old.txt is gone from the index, so the recrawl removes what the repository no longer holds.
    assertEquals(Set.of("public", "readme.txt", "finance", "q1.txt"), docs.keySet());
    assertEquals(List.of("read me again"), docs.get("readme.txt").get("body_t"));
    // Compared as sets because the order of ACL values is not part of the check.
    assertEquals(Set.of("GROUP_finance__cmis_read", "GROUP_audit__cmis_read"),
        Set.copyOf((List<?>) docs.get("q1.txt").get("acls_ss")));
  }

  @Test
  public void securityFilterAdmitsWhatTheUsersGroupsMayRead() throws Exception {
    assertTrue(service.out.toString(), crawl());
    // Starts the service's HTTP side and returns its base URL, from which securityFilter builds
    // each user's filter query.
    String base = service.serve();
    Map<String, Set<String>> visible = new java.util.HashMap<>();
    for (String user : List.of("bob", "carol")) {
      visible.put(user, indexed(service.securityFilter(base, user)).keySet());
    }
    // The GROUP_finance member sees everything, while the user with no group sees only public and
    // its files; old.txt is still there because this test deletes nothing.
    assertEquals(Set.of("public", "readme.txt", "old.txt", "finance", "q1.txt"), visible.get("bob"));
    assertEquals(Set.of("public", "readme.txt", "old.txt"), visible.get("carol"));
  }
}
