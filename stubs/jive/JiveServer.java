/*
 * Keeps places, contents, security groups and deletions in maps. The public methods fill those
 * maps, and answer() reads them through route() and page() on the JDK's HTTP server. Every request
 * except the token endpoint must pass authorized(), which admits the user's basic credentials or
 * an access token that token() issued. route() turns the path into an item or a list, and page()
 * sorts that list by id, slices it and builds links.next from the request's own parameters.
 */
package stubs.jive;

import static stubs.http.JsonExchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for a Jive instance's REST API (v3) on 127.0.0.1, for one user (basic authentication)
 * and one OAuth client (its token endpoint grants the user's password or a refresh token that it
 * issued to the client, authenticated by its id and secret, an access token that it accepts as a
 * bearer token): it answers from the places, contents, security groups and people that it
 * is given, with the paging (startIndex, count, links.next) and the filters (type, after, since,
 * place) that the Jive connector sends, and keeps the contents and places that are deleted.
 * Usage: JiveServer port user password [clientId clientSecret] (with a root space "1", its spaces "2" and "3" and a document "1" in
 * "2", for a try).
 */
public class JiveServer implements AutoCloseable {

  public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  private static final String API = "/api/core/v3";
  private static final List<String> CONTENT_TYPES = List.of("discussion", "document", "favorite", "file", "poll", "post",
      "task", "update", "video", "event", "idea");
  private static final Pattern FILTER = Pattern.compile("(\\w+)\\((.*)\\)");

  private final HttpServer server;
  private final String user;
  private final String password;
  private final String clientId;
  private final String clientSecret;
  private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
  private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
  private final String base;
  private final Map<String, Map<String, Object>> places = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> contents = new ConcurrentHashMap<>();
  private final Map<String, String> securityGroups = new ConcurrentHashMap<>();
  private final Map<String, String> people = new ConcurrentHashMap<>();
  private final Map<String, List<String>> readers = new ConcurrentHashMap<>();
  private final List<Map<String, Object>> deleted = new ArrayList<>();

  public JiveServer(int port, String user, String password) throws IOException {
    this(port, user, password, null, null);
  }

  public JiveServer(int port, String user, String password, String clientId, String clientSecret) throws IOException {
    this.user = user;
    this.password = password;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", this::answer);
    server.start();
  }

  public String url() {
    return base;
  }

  private static String now() {
    return DATE.format(ZonedDateTime.now(ZoneOffset.UTC));
  }

  /**
   * A place (type space, group, project or blog) under a parent place, or at the root.
   */
  public void place(String id, String type, String name, String parentId) {
    Map<String, Object> place = new LinkedHashMap<>();
    place.put("id", id);
    place.put("placeID", id);
    place.put("type", type);
    place.put("name", name);
    place.put("displayName", name);
    if ("group".equals(type)) {
      place.put("groupType", "OPEN");
    }
    String self = base + API + "/places/" + id;
    place.put("resources", Map.of("self", Map.of("ref", self), "html", Map.of("ref", base + "/places/" + id),
        "places", Map.of("ref", self + "/places"), "contents", Map.of("ref", self + "/contents")));
    if (parentId != null) {
      place.put("parent", base + API + "/places/" + parentId);
    }
    place.put("published", now());
    place.put("updated", now());
    places.put(id, place);
  }

  /**
   * A content of a place (type document, discussion, ...), added or changed now.
   */
  public void content(String id, String type, String placeId, String subject, String text) {
    Map<String, Object> content = new LinkedHashMap<>();
    content.put("id", id);
    content.put("type", type);
    content.put("subject", subject);
    content.put("content", Map.of("text", text, "type", "text/html"));
    content.put("visibility", "place");
    content.put("parent", base + API + "/places/" + placeId);
    content.put("parentPlace", Map.of("uri", base + API + "/places/" + placeId, "type", places.get(placeId).get("type")));
    content.put("resources", Map.of("self", Map.of("ref", base + API + "/contents/" + id),
        "html", Map.of("ref", base + "/docs/" + id)));
    content.put("published", contents.containsKey(id) ? contents.get(id).get("published") : now());
    content.put("updated", now());
    contents.put(id, content);
  }

  public synchronized void deleteContent(String id) {
    Map<String, Object> content = contents.remove(id);
    deleted.add(Map.of("type", content.get("type"), "url", ((Map<?, ?>) ((Map<?, ?>) content.get("resources")).get("self")).get("ref"),
        "id", id, "objectType", "content", "eventDate", now()));
  }

  /**
   * A security group whose members may read a space.
   */
  public void securityGroup(String id, String name, String... spaceIds) {
    securityGroups.put(id, name);
    for (String space : spaceIds) {
      readers.computeIfAbsent(space, s -> new ArrayList<>()).add(base + API + "/securityGroups/" + id);
    }
  }

  private void answer(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getRawPath();
      Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
      if (path.equals("/oauth2/token")) {
        token(exchange);
      } else if (!authorized(exchange)) {
        send(exchange, 401, Map.of("error", Map.of("status", 401, "message", "Unauthorized")));
      } else if (path.equals("/api/version")) {
        // The version is fixed at 8.0.0, whatever the server emulates, while a Jive instance
        // reports its own version.
        send(exchange, 200, Map.of("jiveVersion", "8.0.0", "instanceURL", base,
            "jiveCoreVersions", List.of(Map.of("version", 3, "revision", 14))));
      } else {
        Object body = route(path.startsWith(API) ? path.substring(API.length()) : path, query);
        if (body == null) {
          send(exchange, 404, Map.of("error", Map.of("status", 404, "message", "Not found: " + path)));
        } else {
          send(exchange, 200, body);
        }
      }
    } catch (RuntimeException e) {
      send(exchange, 500, Map.of("error", Map.of("status", 500, "message", String.valueOf(e))));
    }
  }

  private static String basic(String name, String secret) {
    return "Basic " + Base64.getEncoder().encodeToString((name + ":" + secret).getBytes(StandardCharsets.UTF_8));
  }

  private boolean authorized(HttpExchange exchange) {
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    return basic(user, password).equals(authorization)
        || (authorization.startsWith("Bearer ") && accessTokens.contains(authorization.substring("Bearer ".length())));
  }

  /**
   * The OAuth token endpoint: for the client (basic authentication), a password grant of the user
   * or a refresh token grant of a refresh token that it issued gives new access and refresh tokens.
   */
  private void token(HttpExchange exchange) throws IOException {
    Map<String, List<String>> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String grant = first(form, "grant_type", "");
    if (clientId == null || !basic(clientId, clientSecret).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      send(exchange, 401, Map.of("error", "invalid_client", "error_description", "Bad client credentials"));
    } else if (!grant.equals("password") && !grant.equals("refresh_token")) {
      send(exchange, 400, Map.of("error", "unsupported_grant_type"));
    } else if (grant.equals("password") ? !user.equals(first(form, "username", "")) || !password.equals(first(form, "password", ""))
        : !refreshTokens.remove(first(form, "refresh_token", ""))) {
      send(exchange, 400, Map.of("error", "invalid_grant"));
    } else {
      String accessToken = UUID.randomUUID().toString();
      String refreshToken = UUID.randomUUID().toString();
      accessTokens.add(accessToken);
      refreshTokens.add(refreshToken);
      send(exchange, 200, Map.of("access_token", accessToken, "refresh_token", refreshToken, "token_type", "bearer",
          "expires_in", 172799));
    }
  }

  private synchronized Object route(String path, Map<String, List<String>> query) {
    Map<String, String> filters = new LinkedHashMap<>();
    for (String filter : query.getOrDefault("filter", List.of())) {
      Matcher m = FILTER.matcher(filter);
      if (m.matches()) {
        filters.put(m.group(1), m.group(2));
      }
    }
    String[] parts = path.split("/");
    if (path.equals("/places")) {
      // as in Jive, the listing leaves out the root space, the community itself
      return page(path, query, places.values().stream().filter(p -> p.containsKey("parent")).filter(p -> matches(p, filters))
          .collect(Collectors.toList()));
    }
    if (parts.length >= 3 && parts[1].equals("places") && places.containsKey(parts[2])) {
      String id = parts[2];
      if (parts.length == 3) {
        return places.get(id);
      }
      switch (parts[3]) {
        case "places":
          return page(path, query, places.values().stream().filter(p -> (base + API + "/places/" + id).equals(p.get("parent")))
              .filter(p -> matches(p, filters)).collect(Collectors.toList()));
        case "contents":
          return page(path, query, contents.values().stream()
              .filter(c -> (base + API + "/places/" + id).equals(c.get("parent"))).filter(c -> matches(c, filters))
              .collect(Collectors.toList()));
        case "appliedEntitlements":
          // one entitlement per kind of content that the group may read
          return page(path, query, readers.getOrDefault(id, List.of()).stream().flatMap(group -> CONTENT_TYPES.stream()
              .map(type -> Map.<String, Object>of("read", true, "objectType", type, "securityGroup", group)))
              .collect(Collectors.toList()));
        case "announcements":
          return page(path, query, List.of());
        default:
          return null;
      }
    }
    if (parts.length == 3 && parts[1].equals("contents")) {
      return contents.get(parts[2]);
    }
    if (parts.length == 3 && parts[1].equals("securityGroups") && securityGroups.containsKey(parts[2])) {
      return Map.of("id", parts[2], "name", securityGroups.get(parts[2]));
    }
    if (path.equals("/search/contents")) {
      return page(path, query, contents.values().stream().filter(c -> matches(c, filters)).collect(Collectors.toList()));
    }
    if (parts.length == 3 && parts[1].equals("deletedObjects")) {
      String kind = parts[2].equals("contents") ? "content" : parts[2].equals("places") ? "place" : "person";
      return page(path, query, deleted.stream().filter(d -> kind.equals(d.get("objectType"))).filter(d -> matches(d, filters))
          .collect(Collectors.toList()));
    }
    // People always come back as an empty list, though Jive lists its users here.
    if (path.equals("/announcements") || path.equals("/people")) {
      return page(path, query, List.of());
    }
    return null;
  }

  /**
   * Whether an item passes the filters: type(a,b), after(time) and since(time) on its last change,
   * place(url) on its place.
   */
  private boolean matches(Map<String, Object> item, Map<String, String> filters) {
    for (Map.Entry<String, String> filter : filters.entrySet()) {
      String value = filter.getValue();
      switch (filter.getKey()) {
        case "type":
          if (!List.of(value.split(",")).contains(item.get("type"))) {
            return false;
          }
          break;
        case "after":
        case "since":
          String changed = (String) item.getOrDefault("updated", item.get("eventDate"));
          if (ZonedDateTime.parse(changed, DATE).isBefore(ZonedDateTime.parse(value, DATE))) {
            return false;
          }
          break;
        case "place":
          if (!value.equals(item.get("parent"))) {
            return false;
          }
          break;
        // Filters not listed above, such as search(...), are ignored here. So /search/contents
        // returns every content that the other filters admit, while Jive matches the given search
        // terms.
        default:
      }
    }
    return true;
  }

  private Map<String, Object> page(String path, Map<String, List<String>> query, List<Map<String, Object>> items) {
    int start = Integer.parseInt(first(query, "startIndex", "0"));
    int count = Integer.parseInt(first(query, "count", "25"));
    items.sort((a, b) -> String.valueOf(a.get("id")).compareTo(String.valueOf(b.get("id"))));
    Map<String, Object> page = new LinkedHashMap<>();
    page.put("startIndex", start);
    page.put("itemsPerPage", count);
    page.put("list", items.subList(Math.min(start, items.size()), Math.min(start + count, items.size())));
    if (start + count < items.size()) {
      StringBuilder next = new StringBuilder(base + API + path + "?");
      query.forEach((name, values) -> values.forEach(value -> next.append(name).append('=')
          .append(name.equals("startIndex") ? String.valueOf(start + count) : value).append('&')));
      page.put("links", Map.of("next", next.substring(0, next.length() - 1)));
    }
    return page;
  }

  private static String first(Map<String, List<String>> query, String name, String fallback) {
    List<String> values = query.get(name);
    return values == null || values.isEmpty() ? fallback : values.get(0);
  }

  private static Map<String, List<String>> query(String raw) {
    Map<String, List<String>> query = new LinkedHashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        query.computeIfAbsent(kv[0], k -> new ArrayList<>())
            .add(kv.length > 1 ? URLDecoder.decode(kv[1].replace("+", "%2B"), StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    JiveServer jive = new JiveServer(Integer.parseInt(args[0]), args[1], args[2], args.length > 4 ? args[3] : null,
        args.length > 4 ? args[4] : null);
    jive.place("1", "space", "Root", null);
    jive.place("2", "space", "Engineering", "1");
    jive.place("3", "space", "Sales", "1");
    jive.content("1", "document", "2", "Welcome", "<p>Welcome to the community</p>");
    System.out.println("Jive at " + jive.url());
  }
}
