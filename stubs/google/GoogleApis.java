package stubs.google;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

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
 * each user email; 404 for other users). The settings connectors.google.root_url and
 * connectors.google.token_url point the clients at it.
 * Usage: GoogleApis port refreshToken user@domain=Group,Group ...
 */
public class GoogleApis implements AutoCloseable {

  private final Server server;
  private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

  public GoogleApis(int port, String refreshToken, Map<String, List<String>> groups) throws Exception {
    ObjectMapper json = new ObjectMapper();
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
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
        response.setContentType("application/json");
        String authorization = String.valueOf(request.getHeader("Authorization"));
        if (!accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
          response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          json.writeValue(response.getOutputStream(), error(401, "Invalid Credentials"));
          return;
        }
        List<String> names = groups.get(request.getParameter("userKey"));
        if (null == names) {
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
          json.writeValue(response.getOutputStream(), error(404, "Resource Not Found: userKey"));
          return;
        }
        json.writeValue(response.getOutputStream(), Map.of("kind", "admin#directory#groups", "groups",
            names.stream().map(name -> Map.of("kind", "admin#directory#group", "name", name)).collect(Collectors.toList())));
      }
    }), "/admin/directory/v1/groups");
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    server.setHandler(context);
    server.start();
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
    for (String user : Arrays.asList(args).subList(2, args.length)) {
      String[] parts = user.split("=", -1);
      groups.put(parts[0], parts[1].isEmpty() ? List.of() : Arrays.asList(parts[1].split(",")));
    }
    new GoogleApis(Integer.parseInt(args[0]), args[1], groups);
  }
}
