/*
 * Crawls a Samba share of three text files with the smb2 data source. It checks the index, the ACL
 * fields stored with each document, a recrawl, and per-user security filters worked out from an
 * LDAP directory loaded from LDIF. Setup clears the crawl database, writes the files, picks a free
 * port, starts Samba and the directory, then sets a DACL on sub/secret.txt over an SMB client
 * connection; teardown closes both servers. crawl() passes the share credentials and the
 * directory's address to the data source, and indexed() maps indexed documents to their paths in
 * the share. Two further tests call the directory helper and the dump utility directly.
 */
package com.ixsadex.connectors.smb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hierynomus.msdtyp.ACL;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.SID;
import com.hierynomus.msdtyp.SecurityDescriptor;
import com.hierynomus.msdtyp.SecurityInformation;
import com.hierynomus.msdtyp.ace.AceFlags;
import com.hierynomus.msdtyp.ace.AceTypes;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.share.DiskShare;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.manager.ServiceFixture;
import com.ixsadex.connectors.security.ad.ADHelper;
import com.ixsadex.connectors.smb2.util.SmbDumpUtility;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import stubs.smb.ActiveDirectory;
import stubs.smb.SambaShare;

/**
 * An smb2 data source runs from the start against a Samba share, and its documents are trimmed by
 * the groups that a directory in the manner of Active Directory gives the searching user.
 */
public class Smb2CrawlTest {

  private static final String USER = System.getProperty("user.name");
  /**
   * This is the domain SID prefix, and user, group and primary-group SIDs are this prefix plus a
   * relative id. For example, bob is the prefix plus 1105, and his primaryGroupID 513 becomes the
   * prefix plus 513.
   */
  private static final String DOMAIN = "S-1-5-21-1-2-3-";
  /**
   * admin is the account that the connector and ADHelper bind as. Membership nests: bob is in
   * staff, and staff and dave are in finance, so bob reaches finance only through staff, while
   * carol is in no group. finance's SID lies outside the domain prefix.
   */
  private static final String LDIF = String.join("\n",
      "dn: CN=admin,DC=example,DC=com", "objectClass: user", "sAMAccountName: admin",
      "userPrincipalName: admin@example.com", "userPassword: adminpw", "objectSid: " + DOMAIN + "500", "",
      "dn: CN=bob,DC=example,DC=com", "objectClass: user", "sAMAccountName: bob", "objectSid: " + DOMAIN + "1105",
      "primaryGroupID: 513", "",
      "dn: CN=carol,DC=example,DC=com", "objectClass: user", "sAMAccountName: carol", "objectSid: " + DOMAIN + "1106", "",
      "dn: CN=dave,DC=example,DC=com", "objectClass: user", "sAMAccountName: dave", "objectSid: " + DOMAIN + "1107", "",
      "dn: CN=staff,DC=example,DC=com", "objectClass: group", "objectSid: " + DOMAIN + "2001",
      "member: CN=bob,DC=example,DC=com", "",
      "dn: CN=finance,DC=example,DC=com", "objectClass: group", "objectSid: S-1-22-2-4242",
      "member: CN=staff,DC=example,DC=com", "member: CN=dave,DC=example,DC=com", "");

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private Path share;
  private int port;
  private SambaShare samba;
  private ActiveDirectory ad;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void servers() throws Exception {
    // Removes crawl state left by earlier runs, so every crawl here starts from an empty crawl
    // database.
    FileUtils.deleteQuietly(new File(ClassicConnectorsConstants.CONNECTORS_CRAWLDB_DIR));
    share = folder.newFolder("share").toPath();
    Files.createDirectories(share.resolve("sub"));
    Files.writeString(share.resolve("public.txt"), "public text");
    Files.writeString(share.resolve("sub/secret.txt"), "secret text");
    Files.writeString(share.resolve("sub/other.txt"), "other text");
    // Port 0 lets the operating system pick a free port. The socket is closed at once so that
    // Samba can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Samba serves the share folder as docs to the current OS user with password s3cret. The same
    // credentials set the ACL below and go into crawl().
    samba = new SambaShare(folder.newFolder("samba").toPath(), "docs", share, USER, "s3cret", port);
    ad = new ActiveDirectory(0, "DC=example,DC=com", LDIF);
    // the finance group may read the secret, except dave
    try (SMBClient client = new SMBClient(); Connection connection = client.connect("127.0.0.1", port)) {
      DiskShare disk = (DiskShare) connection.authenticate(
          new AuthenticationContext(USER, "s3cret".toCharArray(), "WORKGROUP")).connectShare("docs");
      // The ACL allows finance and denies dave, both for GENERIC_READ with no inheritance flags.
      // dave is also in finance, so the deny entry is what keeps him from the file.
      ACL acl = new ACL(ACL.ACL_REVISION, List.of(
          AceTypes.accessAllowedAce(EnumSet.noneOf(AceFlags.class), EnumSet.of(AccessMask.GENERIC_READ), SID.fromString("S-1-22-2-4242")),
          AceTypes.accessDeniedAce(EnumSet.noneOf(AceFlags.class), EnumSet.of(AccessMask.GENERIC_READ), SID.fromString(DOMAIN + "1107"))));
      // Only the DACL is written, with DP marking it present and SR marking the descriptor
      // self-relative. The owner, group and SACL are left null.
      disk.setSecurityInfo("sub/secret.txt", EnumSet.of(SecurityInformation.DACL_SECURITY_INFORMATION),
          new SecurityDescriptor(EnumSet.of(SecurityDescriptor.Control.DP, SecurityDescriptor.Control.SR), null, null, null, acl));
    }
  }

  @After
  public void stop() throws Exception {
    ad.close();
    samba.close();
  }

  /**
   * This is the form of the ids the connector gives documents, using localhost although crawls
   * start from 127.0.0.1. indexed() strips this prefix and getById prepends it.
   */
  private String url() {
    return "smb://localhost:" + port + "/docs/";
  }

  private boolean crawl() throws Exception {
    return crawl("smb://127.0.0.1:" + port + "/docs");
  }

  /**
   * Security trimming binds to the directory as admin. ad_read_token_groups is false here, as it
   * is for the helper in directoryLookupsFindNestedAndPrimaryGroups.
   */
  private boolean crawl(String startLink) throws Exception {
    return service.main.run(service.dataSource("smb", "lucid.smb2", "smb2", "{\"startLinks\": [\"" + startLink
        + "\"], \"f.fs.username\": \"" + USER + "\", \"f.fs.password\": \"s3cret\", \"f.fs.domain\": "
        + "\"WORKGROUP\", \"enable_security_trimming\": {\"ad_url\": \"ldap://127.0.0.1:" + ad.getPort() + "\", "
        + "\"ad_user_principal_name\": \"admin@example.com\", \"ad_credentials\": \"adminpw\", "
        + "\"ad_read_token_groups\": false}}"));
  }

  /**
   * The text of the documents that the filter admits, by their path in the share.
   */
  private Map<String, String> indexed(String filter) throws Exception {
    // toMap throws on a duplicate key, so two documents with the same path fail the test. Values
    // are the list form of body_t, for example [secret text].
    return service.solr.query("docs", new SolrQuery("*:*").addFilterQuery(filter)).getResults().stream()
        .collect(Collectors.toMap(doc -> doc.getFirstValue("id").toString().substring(url().length()),
            doc -> String.valueOf(doc.getFieldValues("body_t"))));
  }

  @Test
  public void startLinkOfAnotherSchemeIsRefused() throws Exception {
    // Only the scheme differs from a valid start link. The run fails and names the link in the
    // log.
    assertFalse(crawl("ftp://127.0.0.1/docs"));
    assertTrue(service.out.toString(), service.out.toString().contains("Invalid StartLink: 'ftp://127.0.0.1/docs'"));
  }

  @Test
  public void shareIsIndexedWithItsAclsAndRecrawled() throws Exception {
    assertTrue(service.out.toString(), crawl());
    Map<String, String> docs = indexed("*:*");
    assertEquals(docs.keySet().toString(), 3, docs.size());
    assertEquals("[secret text]", docs.get("sub/secret.txt"));
    // The stored acl_ss mirrors the two ACL entries: WINA goes with finance's SID from the allow
    // entry, and WIND goes with dave's SID from the deny entry.
    assertEquals(Set.of("WINAS-1-22-2-4242", "WINDS-1-5-21-1-2-3-1107"),
        Set.copyOf(service.solr.getById("docs", url() + "sub/secret.txt").getFieldValues("acl_ss")));

    // The second crawl reuses the same crawl database. Changed content must be re-read, the
    // deleted file dropped from the index, and secret.txt kept.
    Files.writeString(share.resolve("public.txt"), "changed text");
    Files.delete(share.resolve("sub/other.txt"));
    assertTrue(service.out.toString(), crawl());
    docs = indexed("*:*");
    assertEquals(Set.of("public.txt", "sub/secret.txt"), docs.keySet());
    assertEquals("[changed text]", docs.get("public.txt"));
  }

  @Test
  public void securityFilterAdmitsWhatTheUsersGroupsMayRead() throws Exception {
    assertTrue(service.out.toString(), crawl());
    // Each user's filter comes from the served base and is then applied as a filter query over all
    // documents.
    String base = service.serve();
    Map<String, Set<String>> visible = new java.util.HashMap<>();
    for (String user : List.of("bob", "carol", "dave", "nobody")) {
      visible.put(user, indexed(service.securityFilter(base, user)).keySet());
    }
    // bob is in finance through staff; dave is in finance but denied; nobody is not in the directory
    assertEquals(Set.of("public.txt", "sub/other.txt", "sub/secret.txt"), visible.get("bob"));
    // carol belongs to no group, so the finance allow entry does not reach her, but the files
    // without that entry remain visible.
    assertEquals(Set.of("public.txt", "sub/other.txt"), visible.get("carol"));
    // dave is in finance directly, yet the deny entry for his own SID keeps secret.txt out.
    assertEquals(Set.of("public.txt", "sub/other.txt"), visible.get("dave"));
    // A user unknown to the directory sees nothing, not even public.txt.
    assertEquals(Set.of(), visible.get("nobody"));
  }

  @Test
  public void directoryLookupsFindNestedAndPrimaryGroups() throws Exception {
    // The directory is queried directly, without a crawl. bob's expected set holds his own SID,
    // his primary group from primaryGroupID 513, staff, and finance reached through staff.
    ADHelper helper = new ADHelper("ldap://127.0.0.1:" + ad.getPort(), "admin@example.com", "adminpw");
    helper.setReadTokenGroups(false);
    Set<String> bob = Set.of(DOMAIN + "1105", DOMAIN + "513", DOMAIN + "2001", "S-1-22-2-4242");
    // A down-level name with a domain part resolves before readGroups is called. An unknown
    // principal name gives an empty set, not an error.
    assertEquals(bob, helper.getSidsForUser("EXAMPLE\\bob"));
    assertEquals(Set.of(), helper.getSidsForUser("nobody@example.com"));
    // After readGroups, the bare account name resolves to the same set.
    helper.readGroups();
    assertEquals(bob, helper.getSidsForUser("bob"));
  }

  @Test
  public void dumpUtilityWritesTheSharesListing() throws Exception {
    File dump = folder.newFolder("dump");
    // These are positional arguments in the order the utility takes them, with the share's
    // password last.
    SmbDumpUtility.main(new String[] {"smb://127.0.0.1:" + port + "/docs", USER, "WORKGROUP", "2",
        dump.getPath(), "false", "false", "0", "s3cret"});
    // Rows are tab-separated: a kind, the entry's URL in localhost form, and a further field,
    // which is true for the sub folder. Exactly three file rows must appear, one for each file in
    // the share.
    List<String> lines = Files.readAllLines(dump.toPath().resolve(SmbDumpUtility.SMB_2_DUMP_UNSORTED_CSV));
    assertTrue(lines.toString(), lines.contains("folder\t" + url() + "sub\ttrue"));
    assertEquals(lines.toString(), 3, lines.stream().filter(line -> line.startsWith("file\t" + url())).count());
  }
}
