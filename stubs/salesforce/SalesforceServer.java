package stubs.salesforce;

import static stubs.http.JsonExchanges.parameters;
import static stubs.http.JsonExchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for Salesforce's login and REST API (v32.0) on 127.0.0.1, for one user of one connected
 * app: the password-grant token, the object listing, describe, and query and queryAll, which
 * evaluate the SOQL that the connector sends (SELECT fields FROM object [WHERE field op value [AND
 * ...]] [ORDER BY Id]; numbers compare as numbers, another condition is a MALFORMED_QUERY) over the
 * records it is given, with paging (nextRecordsUrl). Every answer
 * carries the Sforce-Limit-Info header. Deleted records stay, with IsDeleted true, for queryAll.
 * Usage: SalesforceServer port user password clientId clientSecret (with an Account, for a try).
 */
public class SalesforceServer implements AutoCloseable {

  public static final String API = "/services/data/v32.0";
  private static final Pattern SOQL = Pattern.compile(
      "SELECT (.+?) FROM (\\w+)(?: WHERE (.+?))?(?: ORDER BY (\\w+))?(?: LIMIT (\\d+))?", Pattern.CASE_INSENSITIVE);
  private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(=|!=|>|<)\\s*('[^']*'|\\S+)");
  /**
   * Salesforce returns up to 2000 records per query page by default, so paging starts far sooner
   * here: five matching records come back as pages of two, two and one.
   */
  private static final int PAGE = 2;

  private final HttpServer server;
  private final String base;
  private final Map<String, String> credentials;
  private final String token = UUID.randomUUID().toString();
  private final AtomicInteger calls = new AtomicInteger();
  private final Map<String, Map<String, String>> fieldTypes = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Map<String, Object>>> records = new ConcurrentHashMap<>();
  private final Map<String, List<Map<String, Object>>> cursors = new ConcurrentHashMap<>();

  public SalesforceServer(int port, String user, String password, String clientId, String clientSecret) throws IOException {
    credentials = Map.of("username", user, "password", password, "client_id", clientId, "client_secret", clientSecret,
        "grant_type", "password");
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", this::answer);
    server.start();
  }

  /**
   * The value of the setting connectors.salesforce.login_url that points the connector here.
   */
  public String url() {
    return base;
  }

  /**
   * An object with its fields and their types (string, boolean, double, datetime, ...); each also
   * has Id, IsDeleted, CreatedDate and LastModifiedDate.
   */
  public void object(String name, Map<String, String> fields) {
    Map<String, String> types = new LinkedHashMap<>(Map.of("Id", "id", "IsDeleted", "boolean", "CreatedDate", "datetime",
        "LastModifiedDate", "datetime"));
    types.putAll(fields);
    fieldTypes.put(name, types);
    records.put(name, new TreeMap<>());
  }

  /**
   * Adds or changes a record of an object, changed now.
   */
  public synchronized void record(String object, String id, Map<String, Object> fields) {
    String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", ".000+0000");
    Map<String, Object> record = records.get(object).computeIfAbsent(id, i -> new LinkedHashMap<>(Map.of("Id", id,
        "IsDeleted", false, "CreatedDate", now)));
    record.putAll(fields);
    record.put("LastModifiedDate", now);
  }

  public synchronized void delete(String object, String id) {
    record(object, id, Map.of("IsDeleted", true));
  }

  private void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/services/oauth2/token")) {
      String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (parameters(form).equals(credentials)) {
        // Salesforce's token answer also carries id, issued_at and signature, which this stub
        // leaves out.
        send(exchange, 200, Map.of("access_token", token, "instance_url", base, "token_type", "Bearer"));
      } else {
        send(exchange, 400, Map.of("error", "invalid_grant", "error_description", "authentication failure"));
      }
      return;
    }
    // The allowance is a fixed 15000 here, while Salesforce reports the org's own daily limit.
    exchange.getResponseHeaders().set("Sforce-Limit-Info", "api-usage=" + calls.incrementAndGet() + "/15000");
    if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      send(exchange, 401, List.of(Map.of("errorCode", "INVALID_SESSION_ID", "message", "Session expired or invalid")));
      return;
    }
    Object body;
    synchronized (this) {
      body = route(path, parameters(exchange.getRequestURI().getRawQuery()));
    }
    if (body == null) {
      send(exchange, 404, List.of(Map.of("errorCode", "NOT_FOUND", "message", "The requested resource does not exist")));
    } else if (body instanceof String) {
      send(exchange, 400, List.of(Map.of("errorCode", "MALFORMED_QUERY", "message", body)));
    } else {
      send(exchange, 200, body);
    }
  }

  private Object route(String path, Map<String, String> query) {
    if (path.equals(API + "/sobjects.json")) {
      // Each entry has only name and queryable, where Salesforce lists many more properties per
      // object, such as label, createable and urls.
      return Map.of("sobjects", fieldTypes.keySet().stream().map(name -> Map.of("name", name, "queryable", true))
          .collect(Collectors.toList()));
    }
    Matcher describe = Pattern.compile(Pattern.quote(API) + "/sobjects/(\\w+)/describe.json").matcher(path);
    if (describe.matches()) {
      Map<String, String> types = fieldTypes.get(describe.group(1));
      // soapType is xsd: plus the type as given, so a datetime field gives xsd:datetime where
      // Salesforce answers xsd:dateTime.
      return types == null ? null : Map.of("name", describe.group(1), "childRelationships", List.of(), "fields",
          types.entrySet().stream().map(f -> Map.of("name", f.getKey(), "type", f.getValue(), "soapType",
              "id".equals(f.getValue()) ? "tns:ID" : "xsd:" + f.getValue())).collect(Collectors.toList()));
    }
    if (path.equals(API + "/query.json") || path.equals(API + "/queryAll.json")) {
      return query(query.getOrDefault("q", ""), path.contains("queryAll"));
    }
    if (path.startsWith(API + "/query/")) {
      return page(path.substring((API + "/query/").length()));
    }
    return null;
  }

  /**
   * The first page of a query's records, or the error text of a query that cannot be read.
   */
  private Object query(String soql, boolean all) {
    Matcher m = SOQL.matcher(soql.trim());
    // An unknown object also gives MALFORMED_QUERY here, where Salesforce answers INVALID_TYPE.
    if (!m.matches() || !records.containsKey(m.group(2))) {
      return "unexpected query: " + soql;
    }
    List<String> fields = List.of(m.group(1).split("\\s*,\\s*"));
    List<Matcher> conditions = new ArrayList<>();
    for (String condition : null == m.group(3) ? new String[0] : m.group(3).split("(?i)\\s+AND\\s+")) {
      Matcher c = CONDITION.matcher(condition.trim());
      if (!c.matches()) {
        return "unexpected condition: " + condition;
      }
      conditions.add(c);
    }
    List<Map<String, Object>> found = new ArrayList<>();
    // Records always come in Id order from the TreeMap, because the ORDER BY field is matched but
    // never used; Salesforce sorts by the named field.
    for (Map<String, Object> record : records.get(m.group(2)).values()) {
      if ((all || !Boolean.TRUE.equals(record.get("IsDeleted"))) && matches(record, conditions)) {
        Map<String, Object> selected = new LinkedHashMap<>();
        selected.put("attributes", Map.of("type", m.group(2), "url", API + "/sobjects/" + m.group(2) + "/" + record.get("Id")));
        // A field the object lacks is answered as null here, where Salesforce rejects the query
        // with INVALID_FIELD.
        fields.forEach(field -> selected.put(field, record.get(field)));
        found.add(selected);
      }
    }
    if (m.group(5) != null) {
      found = found.subList(0, Math.min(found.size(), Integer.parseInt(m.group(5))));
    }
    String cursor = UUID.randomUUID().toString();
    cursors.put(cursor, found);
    return page(cursor + "-0");
  }

  /**
   * Whether the record meets every condition (each a matched CONDITION).
   */
  private boolean matches(Map<String, Object> record, List<Matcher> conditions) {
    for (Matcher c : conditions) {
      String actual = String.valueOf(record.get(c.group(1)));
      String expected = c.group(3).replaceAll("^'|'$", "");
      String number = "-?\\d+(\\.\\d+)?(E-?\\d+)?";
      int order = actual.matches("\\d{4}-.*") ? Instant.parse(actual.replace(".000+0000", "Z")).compareTo(Instant.parse(expected))
          : actual.matches(number) && expected.matches(number) ? Double.compare(Double.parseDouble(actual), Double.parseDouble(expected))
          : actual.compareToIgnoreCase(expected);
      boolean holds = c.group(2).equals("=") ? order == 0 : c.group(2).equals("!=") ? order != 0
          : c.group(2).equals(">") ? order > 0 : order < 0;
      if (!holds) {
        return false;
      }
    }
    return true;
  }

  private Map<String, Object> page(String cursorAndOffset) {
    int dash = cursorAndOffset.lastIndexOf('-');
    List<Map<String, Object>> found = cursors.get(cursorAndOffset.substring(0, dash));
    if (found == null) {
      return null;
    }
    int offset = Integer.parseInt(cursorAndOffset.substring(dash + 1));
    Map<String, Object> page = new LinkedHashMap<>();
    page.put("totalSize", found.size());
    page.put("done", offset + PAGE >= found.size());
    if (offset + PAGE < found.size()) {
      page.put("nextRecordsUrl", API + "/query/" + cursorAndOffset.substring(0, dash) + "-" + (offset + PAGE));
    }
    page.put("records", found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE, found.size())));
    return page;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    SalesforceServer salesforce = new SalesforceServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
    salesforce.object("Account", Map.of("Name", "string", "AnnualRevenue", "double"));
    salesforce.record("Account", "001000000000001AAA", Map.of("Name", "Acme", "AnnualRevenue", 1000000.0));
    System.out.println("Salesforce at " + salesforce.url());
  }
}
