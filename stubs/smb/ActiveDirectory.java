package stubs.smb;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the LDAP service of Active Directory: an in-memory directory (UnboundID's LDAP SDK)
 * on 127.0.0.1 with a domain's base entry and the users and groups of an LDIF text. As in Active
 * Directory, "objectSid" is kept in its binary form (the LDIF writes it as text, S-1-5-...), and a
 * simple bind may name a user by its "userPrincipalName" (user@domain); passwords are the entries'
 * "userPassword". It checks no schema and makes no constructed attributes such as "tokenGroups".
 * Usage: ActiveDirectory port baseDN ldifFile
 */
public class ActiveDirectory implements AutoCloseable {

  private final InMemoryDirectoryServer server;

  public ActiveDirectory(int port, String baseDn, String ldif) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
    config.setSchema(null);
    config.setListenerConfigs(
        InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
    config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
      @Override
      public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        String name = request.getRequest().getBindDN();
        SearchResultEntry user = !name.contains("@") ? null
            : server.searchForEntry(baseDn, SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", name));
        if (null != user) {
          request.setRequest(new SimpleBindRequest(user.getDN(), request.getRequest().getPassword().getValue()));
        }
      }
    });
    server = new InMemoryDirectoryServer(config);
    server.add(new Entry(baseDn, new Attribute("objectClass", "top", "domain")));
    LDIFReader reader = new LDIFReader(new BufferedReader(new StringReader(ldif)));
    for (Entry entry = reader.readEntry(); null != entry; entry = reader.readEntry()) {
      if (entry.hasAttribute("objectSid")) {
        entry.setAttribute("objectSid", binarySid(entry.getAttributeValue("objectSid")));
      }
      server.add(entry);
    }
    server.startListening();
  }

  /**
   * A SID's binary form: revision, number of sub-authorities, the 48-bit authority (big-endian)
   * and the 32-bit sub-authorities (little-endian).
   */
  private static byte[] binarySid(String sid) {
    String[] parts = sid.split("-");
    ByteBuffer bytes = ByteBuffer.allocate(8 + 4 * (parts.length - 3));
    bytes.put((byte) Integer.parseInt(parts[1])).put((byte) (parts.length - 3));
    long authority = Long.parseLong(parts[2]);
    for (int i = 5; i >= 0; i--) {
      bytes.put((byte) (authority >> (8 * i)));
    }
    bytes.order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 3; i < parts.length; i++) {
      bytes.putInt((int) Long.parseLong(parts[i]));
    }
    return bytes.array();
  }

  public int getPort() {
    return server.getListenPort();
  }

  @Override
  public void close() {
    server.shutDown(true);
  }

  public static void main(String[] args) throws Exception {
    new ActiveDirectory(Integer.parseInt(args[0]), args[1], Files.readString(Paths.get(args[2])));
  }
}
