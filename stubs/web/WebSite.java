package stubs.web;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.ConfigurableSpnegoLoginService;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.ConfigurableSpnegoAuthenticator;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;

/**
 * Stand-in for the web sites that the web connector crawls: it serves the files of a folder
 * (pages, robots.txt, a site map) on 127.0.0.1, with the files under /basic/ behind basic
 * authentication, under /digest/ behind digest authentication, under /form/ behind a login form
 * (POST /login with username and password), under /smart/ behind a login page whose form carries
 * a hidden token (GET /smart-login), and under /token/ behind an access token (POST /token with
 * client_id and client_secret, sent as "Authorization: Bearer"). One user and password guard them
 * all. Given the keytab of its HTTP service principal (HTTP/localhost), the files under /kerberos/
 * are behind SPNEGO (Kerberos) authentication. Usage: WebSite port folder user password
 */
public class WebSite {

  public static final String SESSION_COOKIE = "session";

  public static void main(String[] args) throws Exception {
    Server server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
    System.out.println("Web site at http://127.0.0.1:" + port(server) + "/");
    server.join();
  }

  public static Server start(int port, Path root, String user, String password) throws Exception {
    return start(port, root, user, password, null);
  }

  public static Server start(int port, Path root, String user, String password, Path spnegoKeytab) throws Exception {
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    UserStore users = new UserStore();
    users.addUser(user, Credential.getCredential(password), new String[] {"user"});
    HashLoginService loginService = new HashLoginService("site");
    loginService.setUserStore(users);
    server.addBean(loginService);
    HandlerList handlers = new HandlerList(secured("/basic", new BasicAuthenticator(), loginService, root),
        secured("/digest", new DigestAuthenticator(), loginService, root), new Logins(user, password), files(root));
    if (null != spnegoKeytab) {
      DefaultIdentityService identities = new DefaultIdentityService();
      ConfigurableSpnegoLoginService spnego = new ConfigurableSpnegoLoginService("site",
          (request, name) -> identities.newUserIdentity(new Subject(), () -> name, new String[] {"user"}));
      spnego.setServiceName("HTTP");
      spnego.setHostName("localhost");
      spnego.setKeyTabPath(spnegoKeytab);
      spnego.setIdentityService(identities);
      server.addBean(spnego);
      handlers.prependHandler(secured("/kerberos", new ConfigurableSpnegoAuthenticator(), spnego, root));
    }
    server.setHandler(handlers);
    server.start();
    return server;
  }

  public static int port(Server server) {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  private static Handler secured(String path, Authenticator authenticator, LoginService loginService, Path root) {
    Constraint constraint = new Constraint(authenticator.getAuthMethod(), "user");
    constraint.setAuthenticate(true);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setPathSpec("/*");
    mapping.setConstraint(constraint);
    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    security.setAuthenticator(authenticator);
    security.setLoginService(loginService);
    security.addConstraintMapping(mapping);
    security.setHandler(files(root.resolve(path.substring(1))));
    ContextHandler context = new ContextHandler(path);
    context.setHandler(security);
    return context;
  }

  private static Handler files(Path root) {
    ResourceHandler files = new ResourceHandler();
    files.setResourceBase(root.toString());
    files.setDirectoriesListed(false);
    return files;
  }

  /**
   * The form, login page and token logins, and the guard of the pages behind them; a page that
   * may be seen is left to the file handler.
   */
  private static class Logins extends AbstractHandler {

    private final String user;
    private final String password;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> pageTokens = new ConcurrentHashMap<>();

    Logins(String user, String password) {
      this.user = user;
      this.password = password;
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
        throws IOException {
      boolean post = "POST".equals(request.getMethod());
      if (post && target.equals("/login")) {
        login(base, request, response, true);
      } else if (target.equals("/smart-login")) {
        if (post) {
          login(base, request, response, null != pageTokens.remove(String.valueOf(request.getParameter("page_token"))));
        } else {
          String pageToken = UUID.randomUUID().toString();
          pageTokens.put(pageToken, true);
          answer(base, response, 200, "text/html", "<html><body><form action=\"/smart-login\" method=\"post\">"
              + "<input type=\"hidden\" name=\"page_token\" value=\"" + pageToken + "\"/>"
              + "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>"
              + "<input type=\"submit\" value=\"Log in\"/></form></body></html>");
        }
      } else if (post && target.equals("/token")) {
        if (user.equals(request.getParameter("client_id")) && password.equals(request.getParameter("client_secret"))) {
          String token = UUID.randomUUID().toString();
          tokens.add(token);
          // The answer says the token expires in 3600 seconds, but it stays valid for the life of
          // the server. Sessions made by login likewise never expire.
          answer(base, response, 200, "application/json", "{\"access_token\": \"" + token + "\", \"expires_in\": 3600}");
        } else {
          answer(base, response, 401, "application/json", "{\"error\": \"invalid_client\"}");
        }
      } else if ((target.startsWith("/form/") || target.startsWith("/smart/")) && !sessions.contains(String.valueOf(session(request)))) {
        answer(base, response, 403, "text/plain", "Log in first");
      } else if (target.startsWith("/token/") && !tokens.contains(
          String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", ""))) {
        answer(base, response, 401, "text/plain", "Access token required");
      }
    }

    private void login(Request base, HttpServletRequest request, HttpServletResponse response, boolean fromPage)
        throws IOException {
      if (fromPage && user.equals(request.getParameter("username")) && password.equals(request.getParameter("password"))) {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        Cookie cookie = new Cookie(SESSION_COOKIE, session);
        cookie.setPath("/");
        response.addCookie(cookie);
        answer(base, response, 200, "text/html", "<html><body>Logged in</body></html>");
      } else {
        answer(base, response, 403, "text/plain", "Wrong user or password");
      }
    }

    private static String session(HttpServletRequest request) {
      if (null != request.getCookies()) {
        for (Cookie cookie : request.getCookies()) {
          if (SESSION_COOKIE.equals(cookie.getName())) {
            return cookie.getValue();
          }
        }
      }
      return null;
    }

    private static void answer(Request base, HttpServletResponse response, int status, String type, String body)
        throws IOException {
      response.setStatus(status);
      response.setContentType(type + ";charset=utf-8");
      response.getWriter().write(body);
      base.setHandled(true);
    }
  }
}
