package stubs.web;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Paths;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.eclipse.jetty.server.Server;

/**
 * Stand-in for a Kerberos realm and a web site in it: an in-process KDC (Apache Kerby) for the
 * realm EXAMPLE.COM on localhost, with a user principal and the site's service principal
 * (HTTP/localhost), and the {@link WebSite} with its /kerberos/ files behind SPNEGO. It writes the
 * realm's krb5.conf and the keytabs of both principals (user.keytab, http.keytab) to its work
 * folder; a client is pointed at the realm with -Djava.security.krb5.conf=work/krb5.conf.
 * Usage: KerberosSite port folder work user password
 */
public class KerberosSite {

  public static final String REALM = "EXAMPLE.COM";
  public static final String SERVICE_PRINCIPAL = "HTTP/localhost";

  public static void main(String[] args) throws Exception {
    SimpleKdcServer kdc = startKdc(new File(args[2]), args[3], args[4]);
    Server server = WebSite.start(Integer.parseInt(args[0]), Paths.get(args[1]), args[3], args[4],
        new File(args[2], "http.keytab").toPath());
    System.out.println("Web site at http://127.0.0.1:" + WebSite.port(server) + "/, realm " + REALM + " in "
        + kdc.getWorkDir().getAbsolutePath());
    server.join();
  }

  /**
   * Starts the KDC, with the user (given its password) and the site's service principal, and sets
   * this process's Kerberos configuration to it.
   */
  public static SimpleKdcServer startKdc(File work, String user, String password) throws Exception {
    work.mkdirs();
    SimpleKdcServer kdc = new SimpleKdcServer();
    kdc.setWorkDir(work);
    kdc.setKdcHost("localhost");
    kdc.setKdcRealm(REALM);
    kdc.setAllowUdp(false);
    try (ServerSocket socket = new ServerSocket(0)) {
      kdc.setKdcTcpPort(socket.getLocalPort());
    }
    kdc.init();
    kdc.start();
    kdc.createPrincipal(user, password);
    kdc.createPrincipal(SERVICE_PRINCIPAL);
    kdc.exportPrincipal(user, new File(work, "user.keytab"));
    kdc.exportPrincipal(SERVICE_PRINCIPAL, new File(work, "http.keytab"));
    System.setProperty("java.security.krb5.conf", new File(work, "krb5.conf").getAbsolutePath());
    return kdc;
  }
}
