package stubs.servicenow;

import static stubs.http.JsonExchanges.parameters;
import static stubs.http.JsonExchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a ServiceNow instance's OAuth token endpoint and Table API over HTTPS on 127.0.0.1,
 * for one user of one OAuth application. Its certificate, made by keytool into the key store
 * {@value #KEYSTORE} (password {@value #PASSWORD}) of its work folder, is the one to trust (the
 * setting javax.net.ssl.trustStore may name that key store). The tables hold the rows it is given;
 * a table answers page by page (sysparm_limit, sysparm_offset, the Link header's next page),
 * filtered by sysparm_query (conditions field=value or field&gt;value joined by ^, fields
 * dot-walked as their names) and cut to sysparm_fields. Deleting a row records it in
 * sys_audit_delete. A table made unavailable answers 503 until it is made available again.
 * Usage: ServiceNowServer workFolder port user password clientId clientSecret.
 */
public class ServiceNowServer implements AutoCloseable {

  public static final String KEYSTORE = "servicenow.p12";
  public static final String PASSWORD = "changeit";
  public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final String TABLES = "/api/now/v1/table/";

  private final HttpsServer server;
  private final String base;
  private final Map<String, String> credentials;
  private final String token = UUID.randomUUID().toString();
  private final Map<String, List<Map<String, Object>>> tables = new ConcurrentHashMap<>();
  private final Set<String> unavailable = ConcurrentHashMap.newKeySet();

  public ServiceNowServer(Path work, int port, String user, String password, String clientId, String clientSecret)
      throws Exception {
    credentials = Map.of("grant_type", "password", "client_id", clientId, "client_secret", clientSecret,
        "username", user, "password", password);
    File keystore = work.resolve(KEYSTORE).toFile();
    if (!keystore.exists()) {
      keystore.getParentFile().mkdirs();
      String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
      if (new ProcessBuilder(keytool, "-genkeypair", "-alias", "servicenow", "-keyalg", "RSA", "-keysize", "2048",
          "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
          "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor() != 0) {
        throw new IOException("keytool could not make " + keystore);
      }
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    base = "https://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", this::answer);
    server.start();
  }

  public String url() {
    return base;
  }

  /**
   * Adds a row to a table, updated now (sys_updated_on), in place of the row of the same sys_id.
   */
  public void row(String table, Map<String, Object> row) {
    Map<String, Object> stored = new LinkedHashMap<>(row);
    // The stub stamps local time, whereas ServiceNow's Table API gives sys_updated_on in UTC.
    stored.putIfAbsent("sys_updated_on", TIME.format(LocalDateTime.now()));
    List<Map<String, Object>> rows = tables.computeIfAbsent(table, t -> new ArrayList<>());
    synchronized (rows) {
      rows.removeIf(r -> r.get("sys_id") != null && r.get("sys_id").equals(row.get("sys_id")));
      rows.add(stored);
    }
  }

  public void delete(String table, String sysId) {
    List<Map<String, Object>> rows = tables.get(table);
    synchronized (rows) {
      rows.removeIf(r -> sysId.equals(r.get("sys_id")));
    }
    row("sys_audit_delete", Map.of("sys_id", UUID.randomUUID().toString(), "documentkey", sysId, "tablename", table));
  }

  public void unavailable(String table, boolean unavailable) {
    if (unavailable) {
      this.unavailable.add(table);
    } else {
      this.unavailable.remove(table);
    }
  }

  private void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/oauth_token.do")) {
      Map<String, String> form = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (form.equals(credentials)) {
        send(exchange, 200, Map.of("access_token", token, "refresh_token", UUID.randomUUID().toString(),
            "token_type", "Bearer", "expires_in", 1799));
      } else {
        send(exchange, 401, Map.of("error", "access_denied", "error_description", "Access denied"));
      }
      return;
    }
    // The stub accepts this one token for its whole life despite expires_in, unlike ServiceNow,
    // whose access tokens expire.
    if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      send(exchange, 401, Map.of("error", Map.of("message", "User Not Authenticated")));
      return;
    }
    if (!path.startsWith(TABLES)) {
      send(exchange, 400, Map.of("error", Map.of("message", "Invalid path: " + path)));
      return;
    }
    // Every HTTP method is answered as a read here, unlike ServiceNow, which inserts, updates and
    // deletes rows on POST, PUT, PATCH and DELETE.
    String table = path.substring(TABLES.length());
    if (unavailable.contains(table)) {
      send(exchange, 503, Map.of("error", Map.of("message", "Table unavailable: " + table)));
      return;
    }
    Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery());
    // A table never given a row answers 200 with an empty result here, where ServiceNow answers
    // 400 for an invalid table.
    List<Map<String, Object>> rows = new ArrayList<>(tables.getOrDefault(table, List.of()));
    List<Map<String, Object>> found = rows.stream().filter(row -> matches(row, params.get("sysparm_query")))
        .collect(Collectors.toList());
    int limit = Integer.parseInt(params.getOrDefault("sysparm_limit", "10000"));
    int offset = Integer.parseInt(params.getOrDefault("sysparm_offset", "0"));
    List<Map<String, Object>> page = new ArrayList<>();
    for (Map<String, Object> row : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
      Map<String, Object> selected = new LinkedHashMap<>(row);
      if (params.containsKey("sysparm_fields")) {
        selected.keySet().retainAll(List.of(params.get("sysparm_fields").split(",")));
      }
      page.add(selected);
    }
    if (offset + limit < found.size()) {
      StringBuilder next = new StringBuilder(base + path + "?");
      params.forEach((name, value) -> next.append(name).append('=').append(URLEncoder.encode(
          name.equals("sysparm_offset") ? String.valueOf(offset + limit) : value, StandardCharsets.UTF_8)).append('&'));
      if (!params.containsKey("sysparm_offset")) {
        next.append("sysparm_offset=").append(offset + limit).append('&');
      }
      // Only a next link is given; ServiceNow also sends first, last and prev links and an
      // X-Total-Count header.
      exchange.getResponseHeaders().add("Link", "<" + next.substring(0, next.length() - 1) + ">;rel=\"next\"");
    }
    send(exchange, 200, Map.of("result", page));
  }

  /**
   * Whether a row meets every condition (field=value, field!=value, field&gt;value) of the query;
   * a reference field is compared by its value.
   */
  private static boolean matches(Map<String, Object> row, String query) {
    if (query == null || query.isEmpty()) {
      return true;
    }
    for (String condition : query.split("\\^")) {
      String[] parts = condition.split("(?<=[\\w.])(?=!=|=|>|<)|(?<==)|(?<=>)|(?<=<)", 3);
      // Any other operator, such as LIKE or ORDERBY, makes every row fail here, where ServiceNow
      // filters or sorts by it.
      if (parts.length < 3) {
        return false;
      }
      Object value = row.get(parts[0]);
      String actual = value instanceof Map ? String.valueOf(((Map<?, ?>) value).get("value")) : String.valueOf(value);
      // Values compare as strings, so 10 sorts below 9, unlike ServiceNow, which compares numeric
      // fields as numbers.
      int order = actual.compareTo(parts[2]);
      boolean holds = parts[1].equals("=") ? order == 0 : parts[1].equals("!=") ? order != 0
          : parts[1].equals(">") ? order > 0 : order < 0;
      if (!holds) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    ServiceNowServer servicenow = new ServiceNowServer(Paths.get(args[0]), Integer.parseInt(args[1]), args[2], args[3],
        args[4], args[5]);
    servicenow.row("sys_dictionary", Map.of("name", "incident", "element", "short_description",
        "internal_type", Map.of("value", "string")));
    servicenow.row("incident", Map.of("sys_id", "1", "number", "INC0000001", "short_description", "Printer is down"));
    System.out.println("ServiceNow at " + servicenow.url());
  }
}
