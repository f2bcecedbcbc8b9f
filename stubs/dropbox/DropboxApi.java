package stubs.dropbox;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Stand-in for Dropbox's API v1 (which Dropbox shut down): the endpoints that the crawl calls,
 * "/1/metadata/auto/{path}" (an entry's metadata, with "list=true" also its children's) and
 * "/1/files/auto/{path}" (a file's contents, its metadata in the "x-dropbox-metadata" header),
 * over HTTPS on 127.0.0.1, for the files of a folder and for one access token. Its certificate, for
 * 127.0.0.1 and localhost, is made by keytool into the keystore "dropbox.p12" (password
 * {@value #PASSWORD}) of a work folder. The SDK trusts only the certificates of its resource
 * {@value #TRUSTED_CERTS}; the stand-in writes one with its own certificate under the work folder,
 * which a client puts on its class path before the SDK. The SDK calls its hosts on the HTTPS port,
 * so the stand-in takes port 443.
 * Usage: DropboxApi folder workFolder accessToken [port]
 */
public class DropboxApi implements AutoCloseable {

  public static final String PASSWORD = "changeit";
  /**
   * The SDK trusts the certificates of this resource.
   */
  public static final String TRUSTED_CERTS = "com/dropbox/core/http/trusted-certs.jks";

  private final Path root;
  private final File keystore;
  private final Server server;

  public DropboxApi(Path root, Path work, String token, int port) throws Exception {
    this.root = root.toAbsolutePath().normalize();
    keystore = work.resolve("dropbox.p12").toFile();
    if (!keystore.exists()) {
      Files.createDirectories(work);
      String certificate = work.resolve("dropbox.der").toString();
      keytool("PKCS12", keystore, "-genkeypair", "-alias", "dropbox", "-keyalg", "RSA", "-keysize", "2048",
          "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keypass", PASSWORD);
      keytool("PKCS12", keystore, "-exportcert", "-alias", "dropbox", "-file", certificate);
      File trusted = work.resolve(TRUSTED_CERTS).toFile();
      Files.createDirectories(trusted.toPath().getParent());
      keytool("JKS", trusted, "-importcert", "-noprompt", "-alias", "dropbox", "-file", certificate);
    }
    SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(keystore.getPath());
    ssl.setKeyStorePassword(PASSWORD);
    ssl.setKeyStoreType("PKCS12");
    server = new Server();
    HttpConfiguration https = new HttpConfiguration();
    https.addCustomizer(new SecureRequestCustomizer(false));
    ServerConnector connector = new ServerConnector(server, ssl, new HttpConnectionFactory(https));
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!("Bearer " + token).equals(request.getHeader("Authorization"))) {
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }
        String uri = request.getRequestURI();
        boolean files = uri.startsWith("/1/files/auto");
        // Any other path under /1 is read as a metadata path, although API v1 had further
        // endpoints there.
        String path = uri.substring(files ? "/1/files/auto".length() : "/1/metadata/auto".length());
        Path file = root.resolve(path.replaceFirst("^/", "")).normalize();
        if (!file.startsWith(root) || !Files.exists(file)) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }
        if (files) {
          response.setHeader("x-dropbox-metadata", new ObjectMapper().writeValueAsString(metadata(file)));
          Files.copy(file, response.getOutputStream());
          return;
        }
        Map<String, Object> metadata = metadata(file);
        if ("true".equals(request.getParameter("list")) && Files.isDirectory(file)) {
          List<Object> contents = new ArrayList<>();
          try (Stream<Path> children = Files.list(file)) {
            for (Path child : children.sorted().collect(Collectors.toList())) {
              contents.add(metadata(child));
            }
          }
          // The hash is derived from the children's metadata, and a request's hash parameter is
          // ignored. So this never answers 304, as API v1 did for an unchanged folder.
          metadata.put("hash", Integer.toHexString(contents.hashCode()));
          metadata.put("contents", contents);
        }
        response.setContentType("application/json");
        new ObjectMapper().writeValue(response.getOutputStream(), metadata);
      }
    }), "/1/*");
    server.setHandler(context);
    server.start();
  }

  private static void keytool(String type, File store, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
    command.addAll(List.of(args));
    command.addAll(List.of("-storetype", type, "-keystore", store.getPath(), "-storepass", PASSWORD));
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
      throw new IOException("keytool failed: " + command);
    }
  }

  private Map<String, Object> metadata(Path file) throws IOException {
    Map<String, Object> metadata = new LinkedHashMap<>();
    boolean folder = Files.isDirectory(file);
    long bytes = folder ? 0 : Files.size(file);
    // This is always given in bytes, while API v1 gave a size rounded to units such as KB or MB.
    metadata.put("size", bytes + " bytes");
    metadata.put("bytes", bytes);
    metadata.put("path", "/" + root.relativize(file).toString().replace(File.separatorChar, '/'));
    metadata.put("is_dir", folder);
    metadata.put("thumb_exists", false);
    metadata.put("icon", folder ? "folder" : "page_white");
    if (!folder) {
      SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      String modified = format.format(new Date(Files.getLastModifiedTime(file).toMillis()));
      metadata.put("modified", modified);
      metadata.put("client_mtime", modified);
      metadata.put("rev", Long.toHexString(Files.getLastModifiedTime(file).toMillis()));
    }
    return metadata;
  }

  @Override
  public void close() throws Exception {
    server.stop();
  }

  public static void main(String[] args) throws Exception {
    new DropboxApi(Paths.get(args[0]).toAbsolutePath(), Paths.get(args[1]), args[2],
        args.length > 3 ? Integer.parseInt(args[3]) : 443);
  }
}
