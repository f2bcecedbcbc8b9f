package stubs.cmis;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlEntryImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlPrincipalDataImpl;
import org.apache.chemistry.opencmis.inmemory.ConfigConstants;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for an Alfresco server on 127.0.0.1: Apache Chemistry's InMemory CMIS repository "A1"
 * (from Maven) over CMIS 1.1 AtomPub at {@value #ATOM_PATH}, in which the user "Admin" may do
 * everything and an object without an ACL may be read by anyone, and Alfresco's people API at
 * /alfresco/service/api/people/{user}?groups=true, which answers with the groups that it is given for
 * each user (404 for other users). Given a folder, it copies its files and folders into the
 * repository, readable by GROUP_EVERYONE. Usage: AlfrescoServer port [folder [user=GROUP_a,GROUP_b ...]]
 */
public class AlfrescoServer implements AutoCloseable {

  public static final String ATOM_PATH = "/alfresco/api/-default-/public/cmis/versions/1.1/atom";
  public static final String EVERYONE = "GROUP_EVERYONE";

  private final Server server;

  public AlfrescoServer(int port, Map<String, List<String>> groups) throws Exception {
    InMemoryServiceFactoryImpl factory = new InMemoryServiceFactoryImpl();
    factory.init(new HashMap<>(Map.of(ConfigConstants.REPOSITORY_ID, "A1")));
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/alfresco");
    context.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, factory);
    ServletHolder atom = new ServletHolder(new CmisAtomPubServlet());
    atom.setInitParameter("cmisVersion", "1.1");
    atom.setInitParameter("callContextHandler", "org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler");
    context.addServlet(atom, ATOM_PATH.substring("/alfresco".length()) + "/*");
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Any user in the map gets its groups whether or not groups=true is passed, with no
        // credentials checked and only userName and groups in the body, unlike Alfresco, which
        // lists groups only on that parameter and requires an authenticated caller.
        String user = request.getPathInfo().substring(1);
        if (!groups.containsKey(user)) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }
        response.setContentType("application/json");
        new ObjectMapper().writeValue(response.getOutputStream(), Map.of("userName", user, "groups",
            groups.get(user).stream().map(group -> Map.of("itemName", group)).collect(Collectors.toList())));
      }
    }), "/service/api/people/*");
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    server.setHandler(context);
    server.start();
  }

  public String getAtomUrl() {
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + ATOM_PATH;
  }

  /**
   * A session of "Admin" on the repository.
   */
  public Session session() {
    Map<String, String> parameters = new HashMap<>();
    parameters.put(SessionParameter.ATOMPUB_URL, getAtomUrl());
    parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
    parameters.put(SessionParameter.USER, "Admin");
    parameters.put(SessionParameter.PASSWORD, "admin");
    parameters.put(SessionParameter.REPOSITORY_ID, "A1");
    return SessionFactoryImpl.newInstance().createSession(parameters);
  }

  /**
   * Copies the folder's files and folders into the repository folder, readable by the principals.
   */
  public static void copy(Session session, Path folder, Folder target, List<String> readers) throws IOException {
    List<Ace> acl = readers.stream()
        .map(reader -> (Ace) new AccessControlEntryImpl(new AccessControlPrincipalDataImpl(reader), List.of("cmis:read")))
        .collect(Collectors.toList());
    // the repository lets anyone do everything with an object, until that entry is removed
    List<Ace> anyone = List.of(new AccessControlEntryImpl(new AccessControlPrincipalDataImpl("anyone"), List.of("cmis:all")));
    try (Stream<Path> children = Files.list(folder)) {
      for (Path child : (Iterable<Path>) children::iterator) {
        String name = child.getFileName().toString();
        if (Files.isDirectory(child)) {
          copy(session, child, target.createFolder(Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:folder",
              PropertyIds.NAME, name), null, acl, anyone, session.getDefaultContext()), readers);
        } else {
          try (InputStream in = Files.newInputStream(child)) {
            target.createDocument(Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:document", PropertyIds.NAME, name),
                session.getObjectFactory().createContentStream(name, Files.size(child), "text/plain", in),
                VersioningState.NONE, null, acl, anyone, session.getDefaultContext());
          }
        }
      }
    }
  }

  @Override
  public void close() throws Exception {
    server.stop();
  }

  public static void main(String[] args) throws Exception {
    Map<String, List<String>> groups = new HashMap<>();
    for (String user : Arrays.asList(args).subList(Math.min(2, args.length), args.length)) {
      groups.put(user.split("=")[0], Arrays.asList(user.split("=")[1].split(",")));
    }
    AlfrescoServer alfresco = new AlfrescoServer(Integer.parseInt(args[0]), groups);
    if (args.length > 1) {
      Session session = alfresco.session();
      copy(session, Paths.get(args[1]), session.getRootFolder(), List.of(EVERYONE));
    }
  }
}
