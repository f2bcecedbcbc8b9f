/*
 * Runs a Jetty server on the loopback address whose servlets share one ObjectMapper and the set of
 * issued access tokens. The token servlet adds to that set, and authorized() checks it before the
 * group and Drive servlets answer. DriveFiles maps ids to paths under the given folder as URL-safe
 * Base64 of the relative path, and rebuilds each file resource from the file system on every
 * request. It filters listings with a predicate that Query parses from the q parameter by
 * recursive descent.
 */
package stubs.google;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the Google APIs that Google Drive security trimming calls, on 127.0.0.1: the OAuth
 * token endpoint "/token" (a refresh token grant with the one refresh token it is given yields an
 * access token) and the Admin SDK Directory API's group listing
 * "/admin/directory/v1/groups?userKey={email}" (for that access token, the groups it is given for
 * each user email; 404 for other users), and, when it is given a folder, the Drive API v3 calls of
 * a Drive crawl over that folder (its root folder being "root"): the file listing
 * "/drive/v3/files" with the search query it evaluates and its paging, a file's metadata
 * "/drive/v3/files/{id}", its download with "alt=media" and its permissions
 * "/drive/v3/files/{id}/permissions" (those given for the file's path: "user:email",
 * "group:name", "domain:name" or "anyone"). The settings connectors.google.root_url and
 * connectors.google.token_url point the clients at it.
 * Usage: GoogleApis port refreshToken [drive=folder] [user@domain=Group,Group ...]
 * [path/in/folder=user:email,group:name,domain:name ...]
 */
public class GoogleApis implements AutoCloseable {

  private final Server server;
  /**
   * Issued access tokens are never removed, so they stay valid for the server's whole life even
   * though the token response says 3600 seconds; Google rejects an access token once it expires.
   */
  private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

  public GoogleApis(int port, String refreshToken, Map<String, List<String>> groups, Path drive,
      Map<String, List<String>> permissions) throws Exception {
    ObjectMapper json = new ObjectMapper();
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        // The client id and secret are never checked here, whereas Google's token endpoint
        // requires them with a refresh token grant.
        if (!"refresh_token".equals(request.getParameter("grant_type"))
            || !refreshToken.equals(request.getParameter("refresh_token"))) {
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          json.writeValue(response.getOutputStream(), Map.of("error", "invalid_grant"));
          return;
        }
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        json.writeValue(response.getOutputStream(), Map.of("access_token", token, "token_type", "Bearer",
            "expires_in", 3600));
      }
    }), "/token");
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!authorized(request, response, json)) {
          return;
        }
        List<String> names = groups.get(request.getParameter("userKey"));
        if (null == names) {
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          json.writeValue(response.getOutputStream(), error(404, "Resource Not Found: userKey"));
          return;
        }
        // Every group of the user comes in one response and carries only its name; the Directory
        // API pages its results and also gives each group its id and email.
        json.writeValue(response.getOutputStream(), Map.of("kind", "admin#directory#groups", "groups",
            names.stream().map(name -> Map.of("kind", "admin#directory#group", "name", name)).collect(Collectors.toList())));
      }
    }), "/admin/directory/v1/groups");
    if (null != drive) {
      ServletHolder files = new ServletHolder(new DriveFiles(drive, permissions, json));
      context.addServlet(files, "/drive/v3/files/*");
      context.addServlet(files, "/download/drive/v3/files/*");
    }
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    server.setHandler(context);
    server.start();
  }

  /**
   * Whether the request carries an access token that the token endpoint issued; else answers 401.
   */
  private boolean authorized(HttpServletRequest request, HttpServletResponse response, ObjectMapper json)
      throws IOException {
    response.setContentType("application/json");
    String authorization = String.valueOf(request.getHeader("Authorization"));
    if (!accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      json.writeValue(response.getOutputStream(), error(401, "Invalid Credentials"));
      return false;
    }
    return true;
  }

  /**
   * The Drive API's files of a folder: a file's id is its path in the folder, encoded to fit a URL.
   */
  private class DriveFiles extends HttpServlet {

    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final Path root;
    private final Map<String, List<String>> permissions;
    private final ObjectMapper json;

    DriveFiles(Path root, Map<String, List<String>> permissions, ObjectMapper json) {
      this.root = root;
      this.permissions = permissions;
      this.json = json;
    }

    private String id(Path path) {
      return path.equals(root) ? "root" : Base64.getUrlEncoder().withoutPadding()
          .encodeToString(root.relativize(path).toString().getBytes(StandardCharsets.UTF_8));
    }

    private Path path(String id) {
      try {
        Path path = "root".equals(id) ? root
            : root.resolve(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8)).normalize();
        return path.startsWith(root) && Files.exists(path) ? path : null;
      } catch (IllegalArgumentException e) {
        return null;
      }
    }

    /**
     * The file resource with all the fields that the stand-in knows.
     */
    private Map<String, Object> file(Path path) throws IOException {
      Map<String, Object> file = new LinkedHashMap<>();
      String name = path.getFileName().toString();
      boolean folder = Files.isDirectory(path);
      BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
      file.put("id", id(path));
      file.put("name", name);
      String mimeType = folder ? FOLDER : URLConnection.guessContentTypeFromName(name);
      file.put("mimeType", null == mimeType ? "application/octet-stream" : mimeType);
      file.put("parents", path.equals(root) ? List.of() : List.of(id(path.getParent())));
      file.put("createdTime", attributes.creationTime().toInstant().toString());
      file.put("modifiedTime", attributes.lastModifiedTime().toInstant().toString());
      if (!folder) {
        // int64 values go as JSON strings
        file.put("size", String.valueOf(attributes.size()));
        if (name.contains(".")) {
          file.put("fileExtension", name.substring(name.lastIndexOf('.') + 1));
        }
      }
      file.put("trashed", false);
      file.put("permissions", permissions(path));
      return file;
    }

    private List<Map<String, Object>> permissions(Path path) {
      List<Map<String, Object>> list = new ArrayList<>();
      for (String permission : permissions.getOrDefault(root.relativize(path).toString(), List.of())) {
        String[] parts = permission.split(":", 2);
        // Every permission has the role reader and no id here, whereas Drive gives each permission
        // an id and its actual role, such as owner or writer.
        Map<String, Object> entry = new LinkedHashMap<>(Map.of("kind", "drive#permission", "type", parts[0], "role", "reader"));
        if (parts.length > 1) {
          entry.put("user".equals(parts[0]) ? "emailAddress" : "group".equals(parts[0]) ? "displayName" : "domain", parts[1]);
        }
        list.add(entry);
      }
      return list;
    }

    /**
     * Only the fields that the request names, as "a,b" or "nextPageToken, files(a,b)".
     */
    private Map<String, Object> select(Map<String, Object> file, String fields) {
      if (null == fields) {
        fields = "id,name,mimeType";
      }
      Map<String, Object> selected = new LinkedHashMap<>();
      for (String field : fields.replaceAll(".*files\\((.*)\\).*", "$1").split(",")) {
        if (file.containsKey(field.trim())) {
          selected.put(field.trim(), file.get(field.trim()));
        }
      }
      return selected;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      if (!authorized(request, response, json)) {
        return;
      }
      String[] parts = null == request.getPathInfo() ? new String[0] : request.getPathInfo().substring(1).split("/");
      if (parts.length == 0 || parts[0].isEmpty()) {
        list(request, response);
        return;
      }
      Path path = path(parts[0]);
      if (null == path) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        json.writeValue(response.getOutputStream(), error(404, "File not found: " + parts[0] + "."));
      } else if (parts.length > 1 && "permissions".equals(parts[1])) {
        json.writeValue(response.getOutputStream(), Map.of("kind", "drive#permissionList", "permissions", permissions(path)));
      } else if ("media".equals(request.getParameter("alt"))) {
        response.setContentType("application/octet-stream");
        Files.copy(path, response.getOutputStream());
      } else {
        json.writeValue(response.getOutputStream(), select(file(path), request.getParameter("fields")));
      }
    }

    /**
     * The files that the query admits, a page of them from the offset that the page token holds.
     */
    private void list(HttpServletRequest request, HttpServletResponse response) throws IOException {
      Predicate<Map<String, Object>> query;
      try {
        query = null == request.getParameter("q") ? file -> true : new Query(request.getParameter("q")).parse();
      } catch (IllegalArgumentException e) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        json.writeValue(response.getOutputStream(), error(400, "Invalid Value: " + e.getMessage()));
        return;
      }
      List<Map<String, Object>> matches = new ArrayList<>();
      try (Stream<Path> paths = Files.walk(root)) {
        // Listings always come in path order; an orderBy parameter is ignored here, while Drive
        // sorts by it.
        for (Path path : paths.filter(path -> !path.equals(root)).sorted().collect(Collectors.toList())) {
          Map<String, Object> file = file(path);
          if (query.test(file)) {
            matches.add(file);
          }
        }
      }
      int pageSize = null == request.getParameter("pageSize") ? 100 : Integer.parseInt(request.getParameter("pageSize"));
      int from = null == request.getParameter("pageToken") ? 0 : Integer.parseInt(request.getParameter("pageToken"));
      int to = Math.min(matches.size(), from + pageSize);
      Map<String, Object> page = new LinkedHashMap<>();
      page.put("kind", "drive#fileList");
      page.put("files", matches.subList(from, to).stream().map(file -> select(file, request.getParameter("fields")))
          .collect(Collectors.toList()));
      if (to < matches.size()) {
        page.put("nextPageToken", String.valueOf(to));
      }
      json.writeValue(response.getOutputStream(), page);
    }
  }

  /**
   * Drive's search query over file resources: "'value' in field", "field op 'value'" (op one of =,
   * !=, <, <=, >, >=, contains; unquoted values such as true stand as they are), joined with and, or,
   * not and parentheses. Values compare as text, as times in one format do.
   */
  static class Query {

    private static final Set<String> FIELDS = Set.of("name", "mimeType", "modifiedTime", "createdTime", "trashed", "parents");

    private final List<String> tokens = new ArrayList<>();
    private int next;

    Query(String query) {
      Matcher matcher = Pattern.compile("\\s*('(?:\\\\.|[^'\\\\])*'|!=|<=|>=|[=<>()]|[^\\s'=<>()!]+)").matcher(query);
      int end = 0;
      while (matcher.find() && matcher.start() == end) {
        tokens.add(matcher.group(1));
        end = matcher.end();
      }
      if (!query.substring(end).isBlank()) {
        throw new IllegalArgumentException("cannot read the query at '" + query.substring(end) + "'");
      }
    }

    Predicate<Map<String, Object>> parse() {
      Predicate<Map<String, Object>> predicate = or();
      if (next < tokens.size()) {
        throw new IllegalArgumentException("unexpected '" + tokens.get(next) + "'");
      }
      return predicate;
    }

    private boolean accept(String token) {
      if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(token)) {
        next++;
        return true;
      }
      return false;
    }

    private String take() {
      if (next == tokens.size()) {
        throw new IllegalArgumentException("the query ends too early");
      }
      return tokens.get(next++);
    }

    private Predicate<Map<String, Object>> or() {
      Predicate<Map<String, Object>> predicate = and();
      while (accept("or")) {
        predicate = predicate.or(and());
      }
      return predicate;
    }

    private Predicate<Map<String, Object>> and() {
      Predicate<Map<String, Object>> predicate = factor();
      while (accept("and")) {
        predicate = predicate.and(factor());
      }
      return predicate;
    }

    private String field() {
      String field = take();
      if (!FIELDS.contains(field)) {
        throw new IllegalArgumentException("unknown field '" + field + "'");
      }
      return field;
    }

    private static String value(String token) {
      return token.startsWith("'") ? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1") : token;
    }

    private Predicate<Map<String, Object>> factor() {
      if (accept("not")) {
        return factor().negate();
      }
      if (accept("(")) {
        Predicate<Map<String, Object>> predicate = or();
        if (!accept(")")) {
          throw new IllegalArgumentException("a ')' is missing");
        }
        return predicate;
      }
      if (next + 1 < tokens.size() && tokens.get(next + 1).equalsIgnoreCase("in")) {
        String value = value(take());
        next++;
        String field = field();
        return file -> ((List<?>) file.getOrDefault(field, List.of())).contains(value);
      }
      String field = field();
      String operator = take();
      String value = value(take());
      switch (operator.toLowerCase()) {
        case "contains":
          // This matches any substring. For name, Drive's contains matches only prefixes, so name
          // contains 'World' finds a file named HelloWorld here but not in Drive.
          return file -> String.valueOf(file.get(field)).contains(value);
        case "=":
          return file -> String.valueOf(file.get(field)).equals(value);
        case "!=":
          return file -> !String.valueOf(file.get(field)).equals(value);
        case "<":
          return file -> String.valueOf(file.get(field)).compareTo(value) < 0;
        case "<=":
          return file -> String.valueOf(file.get(field)).compareTo(value) <= 0;
        case ">":
          return file -> String.valueOf(file.get(field)).compareTo(value) > 0;
        case ">=":
          return file -> String.valueOf(file.get(field)).compareTo(value) >= 0;
        default:
          throw new IllegalArgumentException("unknown operator '" + operator + "'");
      }
    }
  }

  private static Map<String, Object> error(int code, String message) {
    return Map.of("error", Map.of("code", code, "message", message));
  }

  public String getUrl() {
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
  }

  @Override
  public void close() throws Exception {
    server.stop();
  }

  public static void main(String[] args) throws Exception {
    Map<String, List<String>> groups = new HashMap<>();
    Map<String, List<String>> permissions = new HashMap<>();
    Path drive = null;
    for (String arg : Arrays.asList(args).subList(2, args.length)) {
      String[] parts = arg.split("=", -1);
      List<String> values = parts[1].isEmpty() ? List.of() : Arrays.asList(parts[1].split(","));
      if ("drive".equals(parts[0])) {
        drive = Paths.get(parts[1]).toAbsolutePath();
      } else if (parts[1].contains(":") || "anyone".equals(parts[1])) {
        permissions.put(parts[0], values);
      } else {
        groups.put(parts[0], values);
      }
    }
    new GoogleApis(Integer.parseInt(args[0]), args[1], groups, drive, permissions);
  }
}
