package stubs.azure;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for Azure Storage: Azurite, Microsoft's emulator (from npm; .ci/run installs it), with
 * its blob and table services on 127.0.0.1 and the given ports, keeping its data in a folder, for
 * its well-known account {@value #ACCOUNT}. {@link #endpoints()} is the value of the setting
 * connectors.azure.endpoints that points the connector at it. Given a folder, it copies the
 * folder's files into a container. Usage: Azurite dataFolder blobPort tablePort [folder container]
 */
public class Azurite implements AutoCloseable {

  public static final String ACCOUNT = "devstoreaccount1";
  /**
   * The key of Azurite's account, which Azurite documents.
   */
  public static final String KEY =
      "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

  private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "expect", "host",
      "upgrade", "keep-alive", "date", "from", "via", "warning");

  private final List<Process> services = new ArrayList<>();
  private final HttpServer tables;
  private final int blobPort;
  private final int tablePort;

  public Azurite(Path data, int blobPort, int tablePort) throws Exception {
    this.blobPort = blobPort;
    this.tablePort = tablePort;
    Files.createDirectories(data);
    start(data, "blob", blobPort);
    int azuriteTablePort;
    try (ServerSocket socket = new ServerSocket(0)) {
      azuriteTablePort = socket.getLocalPort();
    }
    start(data, "table", azuriteTablePort);
    tables = tableProxy(tablePort, azuriteTablePort);
  }

  /**
   * Azurite's table service answers the request for one table ("GET /{account}/Tables('{name}')",
   * which the SDK sends to learn whether a table exists) with the table's entities; in front of it,
   * this answers that request as Azure does, with the table's name, and passes the others on.
   */
  private static HttpServer tableProxy(int port, int azuritePort) throws IOException {
    HttpClient client = HttpClient.newHttpClient();
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    proxy.createContext("/", exchange -> {
      try {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + azuritePort
            + exchange.getRequestURI().getRawPath() + (null == exchange.getRequestURI().getRawQuery() ? ""
            : "?" + exchange.getRequestURI().getRawQuery())))
            .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
        exchange.getRequestHeaders().forEach((name, values) -> {
          if (!RESTRICTED_HEADERS.contains(name.toLowerCase())) {
            values.forEach(value -> request.header(name, value));
          }
        });
        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        byte[] body = response.body();
        Matcher table = Pattern.compile("/[^/]+/Tables\\('([^']+)'\\)").matcher(exchange.getRequestURI().getRawPath());
        if ("GET".equals(exchange.getRequestMethod()) && response.statusCode() == 200 && table.matches()) {
          body = ("{\"odata.metadata\":\"http://127.0.0.1:" + port + "/" + ACCOUNT + "/$metadata#Tables/@Element\","
              + "\"TableName\":\"" + table.group(1) + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        response.headers().map().forEach((name, values) -> {
          if (!RESTRICTED_HEADERS.contains(name.toLowerCase()) && !"transfer-encoding".equalsIgnoreCase(name)) {
            exchange.getResponseHeaders().put(name, values);
          }
        });
        exchange.sendResponseHeaders(response.statusCode(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } finally {
        exchange.close();
      }
    });
    proxy.start();
    return proxy;
  }

  private void start(Path data, String service, int port) throws Exception {
    File log = data.resolve(service + ".log").toFile();
    Process process = new ProcessBuilder("azurite-" + service, "--" + service + "Host", "127.0.0.1",
        "--" + service + "Port", String.valueOf(port), "--location", data.toString(), "--silent", "--skipApiVersionCheck",
        "--loose", "--disableTelemetry").redirectErrorStream(true).redirectOutput(log).start();
    services.add(process);
    for (long deadline = System.currentTimeMillis() + 60_000; ; Thread.sleep(100)) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException e) {
        if (!process.isAlive() || System.currentTimeMillis() > deadline) {
          close();
          throw new IOException("azurite-" + service + " did not start: " + Files.readString(log.toPath()), e);
        }
      }
    }
  }

  /**
   * The endpoints of the blob and table services, in the form of a connection string.
   */
  public String endpoints() {
    // Endpoints here are path-style, with the account in the path and served over plain HTTP.
    // Azure puts the account in the host name ({account}.blob.core.windows.net) and serves HTTPS.
    return "BlobEndpoint=http://127.0.0.1:" + blobPort + "/" + ACCOUNT + ";TableEndpoint=http://127.0.0.1:" + tablePort
        + "/" + ACCOUNT;
  }

  public CloudStorageAccount account() throws Exception {
    return CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=" + ACCOUNT + ";AccountKey=" + KEY
        + ";" + endpoints());
  }

  /**
   * Copies the folder's files (and those of its folders, under their relative paths) into the
   * container, which it makes when it is missing.
   */
  public void copy(Path folder, String container) throws Exception {
    CloudBlobContainer blobs = account().createCloudBlobClient().getContainerReference(container);
    blobs.createIfNotExists();
    try (Stream<Path> files = Files.walk(folder)) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        blobs.getBlockBlobReference(folder.relativize(file).toString().replace(File.separatorChar, '/'))
            .uploadFromFile(file.toString());
      }
    }
  }

  @Override
  public void close() throws InterruptedException {
    if (null != tables) {
      tables.stop(0);
    }
    for (Process process : services) {
      process.descendants().forEach(ProcessHandle::destroy);
      process.destroy();
      process.waitFor();
    }
  }

  public static void main(String[] args) throws Exception {
    Azurite azurite = new Azurite(Paths.get(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    // stopped (kill), it stops Azurite's services too
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        azurite.close();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }));
    if (args.length > 4) {
      azurite.copy(Paths.get(args[3]), args[4]);
    }
    System.out.println("connectors.azure.endpoints=" + azurite.endpoints());
    azurite.services.get(0).waitFor();
  }
}
