package com.ixsadex.connectors.anda.cmis.impl.alfresco;

import com.google.common.cache.Cache;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.AndaSecurityFilter;
import com.ixsadex.connectors.anda.type.CMISBaseProps;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grabs the directly assigned authorities for authenticated users
 *
 */
public class AlfrescoSecurityFilter implements AndaSecurityFilter {

  private transient Logger LOG = LoggerFactory.getLogger(AlfrescoSecurityFilter.class);

  public static final String CMIS_READ = "cmis_read";

  //Group added to every user's filter
  public static final String GROUP_EVERYONE = "GROUP_EVERYONE";

  @Inject
  protected ClientComponent clientComponent;

  protected Client jersey;

  @Override
  public void init() {
    jersey = clientComponent.getOrCreateJerseyClient("alfresco-security-filter");
  }

  @Override
  public SecurityFilter buildSecurityFilter(final DataSource ds, Subject subject,
      Cache<String, SecurityFilter> cache) throws Exception {
    String user = subject.getPrincipal();
    //Parse the CMIS_CONNECTION_URL to get the host
    String connectionUrl = ds.getString("f." + CMISBaseProps.CMIS_CONNECTION_URL);
    // Only protocol, host and port of the CMIS URL are kept. The people lookup path replaces the
    // repository path. A port of -1, meaning none given, is passed through as -1.
    URL url = new URL(connectionUrl);
    // The user name goes into the path unescaped by this code. The multi-argument URI constructor
    // quotes illegal characters, but a slash in the name still adds a path segment.
    URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), "/alfresco/service/api/people/" + user, "groups=true", null);

    // The lookup uses the data source's stored CMIS credentials, not the searching user's.
    WebTarget target = jersey.target(uri).register(HttpAuthenticationFeature.basic(ds.getString("f." + CMISBaseProps.CMIS_USERNAME_PROP), ds.getString("f." + CMISBaseProps.CMIS_PASSWORD_PROP)));
    AlfrescoUser resp = target.request(MediaType.APPLICATION_JSON_TYPE).get(AlfrescoUser.class);
    if (resp != null) {

      StringBuilder filter = new StringBuilder();
      //TODO: we should really allow a delimiter in the terms filter so that we can just add the two clauses together instead of doing all this string building
      filter.append("{!terms f=acls_ss}");
      // Each term is "<name>__cmis_read". For example, user "bob" in GROUP_x gives "{!terms
      // f=acls_ss}bob__cmis_read,GROUP_x__cmis_read,GROUP_EVERYONE__cmis_read".
      filter.append(resp.get("userName")).append("__").append(CMIS_READ);
      List<Map<String, String>> groups = (List<Map<String, String>>)resp.get("groups");
      // If the response has no groups, the filter holds only the user's own term and the everyone
      // term.
      if (groups != null) {
        for (Map<String, String> group : groups) {
          filter.append(',').append(group.get("itemName")).append("__").append(CMIS_READ);
        }
      }
      //TODO: not sure if we should allow it above, but for now, we need to add this bit in
      filter.append(',').append(GROUP_EVERYONE).append("__").append(CMIS_READ);
      LOG.info("Security filter for user: " + user + " = " + filter.toString());
      SecurityFilter response = new SecurityFilter(filter.toString());
      return response;
    } else {
      // Reached only if the client returns null. HTTP errors from the get call propagate out of
      // this method instead.
      throw new Exception("Error looking up the user: " + user);
    }

  }

  @Override
  public String getTypeName() {
    return "alfresco";
  }
}
