/*
 * Handles two connector tasks: clearing a datasource's stored crawl state and indexed documents,
 * and building per-user query-time security filters. buildSecurityFilter loads the datasource
 * settings into a context, points one shared client at it, and obtains an access token. It then
 * pages through iterators for the user's roles, groups and group roles and turns them into an
 * acl_ss query. Results go into a synchronized LRU cache keyed by datasource id and user, and
 * later calls check that cache first. The client and Gson instance are shared across calls, and
 * buildSecurityFilter is synchronized, so filters are built one at a time.
 */
package com.ixsadex.connectors.servicenow;

import com.google.gson.Gson;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.servicenow.client.ServiceNowClient;
import com.ixsadex.connectors.servicenow.client.impl.ServiceNowRESTClient;
import com.ixsadex.connectors.servicenow.crawldb.ServiceNowLRUCache;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowGroupRolesIterator;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowGroupsIterator;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowRolesIterator;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.util.ServiceNowUtil;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowBaseListWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupRolesWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRoleWrapper;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceNow connector implementation
 */
public class ServiceNowConnector extends Connector {
  private final Logger logger = LoggerFactory.getLogger(ServiceNowConnector.class);
  /**
   * Filters are cached per datasource and user principal, capped at 100 entries by the LRU cache
   * and synchronized for concurrent queries. The cache key combines the datasource id and the user
   * principal.
   */
  private Map<String, SecurityFilter> filtersCache = Collections.synchronizedMap(new ServiceNowLRUCache<String, SecurityFilter>(100));
  private ServiceNowClient client;
  /**
   * A single Gson from the fetcher's factory is passed to every service and iterator created here.
   */
  private Gson objectMapper = ServiceNowFetcher.createServiceNowGson();

  public ServiceNowConnector() {}

  /**
   * Lets a caller supply the client; if none is supplied, buildSecurityFilter creates one on first
   * use.
   */
  public ServiceNowConnector(ServiceNowClient client) {
    this();
    this.client = client;
  }

  @Override
  public void reset(String datasourceID) throws Exception {
    // The base reset runs first, then the on-disk crawl database and the index documents for this
    // datasource are removed.
    super.reset(datasourceID);
    logger.info("Removing  crawlDB of datasouce: {}", datasourceID);
    // Get the datasource config
    DataSource datasource = getDataSource(datasourceID);
    // Delete datasource crawlDB folder
    File datasourceCrawlDBDirectory = new File(ServiceNowConstants.CRAWLDB_FOLDER + datasourceID + File.separator + "storage");
    logger.info("Removing the crawldb for datasource '{}': [ {} ]", datasourceID, datasourceCrawlDBDirectory.getCanonicalPath());
    FileUtils.deleteDirectory(datasourceCrawlDBDirectory);

    // Delete all docs from index, which are related to that datasource
    try {
      // Matches every document whose _lw_data_source_s field equals the datasource id, for example
      // v='ds1'.
      String deleteQuery = String.format("_query_:{!field f='_lw_data_source_s' v='%s'}", datasourceID);
      logger.info("Query to delete documents of datasource {}: {}", datasourceID, deleteQuery);
      PipelineDocument deleteDocument = PipelineDocument.newDeleteByQuery(deleteQuery, true);
      getPipeline().process(deleteDocument, null, datasource);
    } catch (Throwable t) {
      logger.info("Documents of datasource {} were not deleted from Solr index", datasourceID, t);
    }
  }

  /**
   * Any failure produces "-acl_ss:*", which matches no documents that carry ACLs. Every result,
   * except a deny filter from a failed role lookup, is cached for the user until it is evicted.
   */
  public synchronized SecurityFilter buildSecurityFilter(DataSource datasource, Subject subject) {
    String userEmail = subject.getPrincipal();
    logger.info("Building security filter for datasource: {} and user: {}", datasource.getId(), userEmail);
    // Datasource ds1 and principal user1 give the key ds1|user1, so the same user gets a separate
    // entry for each datasource.
    String cacheKey = datasource.getId() + "|" + userEmail;
    SecurityFilter securityFilter = filtersCache.get(cacheKey);
    // A hit returns with no ServiceNow call, so changes to the user's roles reach the filter only
    // once this entry is evicted from the 100-entry cache.
    if (securityFilter != null) {
      logger.info("Security filter for user {} was found in cache: {}", userEmail, securityFilter.toString());
      return securityFilter;
    }
    ServiceNowContext context = null;
    try {
      context = ServiceNowUtil.loadProperties(datasource);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      // A settings failure is cached as a deny filter, so later calls for this key return it
      // without loading the settings again.
      return toSecurityFilter("-acl_ss:*", cacheKey);
    }
    // The client is created once and reused for every datasource, and setContext below points it
    // at the current settings; the method's synchronization keeps two calls from switching the
    // shared client at once.
    if (client == null) {
      client = new ServiceNowRESTClient(context);
    }
    ServiceNowService service = null;
    try {
      service = new ServiceNowService(client, context, objectMapper);
      client.setContext(context);
      // The token is fetched before any iterator queries ServiceNow.
      service.getAccessToken(false);
      // Only the first page of this iterator, built with the flag true, is read. If that page
      // holds anything, the user gets acl_ss:*, which matches every document carrying any acl_ss
      // value, and that filter is cached.
      ServiceNowRolesIterator rolesIterator = new ServiceNowRolesIterator(service, context, userEmail, true, objectMapper);
      ServiceNowBaseListWrapper roleWrapper = rolesIterator.next();
      if (!roleWrapper.isEmpty()) {
        return toSecurityFilter("acl_ss:*", cacheKey);
      }
      ServiceNowRoleWrapper rolesList = getUserRoles(service, context, userEmail);
      ServiceNowBaseListWrapper groupsList = getUserGroups(service, context, userEmail);

      // Return filter with '-' if there are no roles and groups for user
      if (rolesList.isEmpty() && groupsList.isEmpty()) {
        return toSecurityFilter("-acl_ss:*", cacheKey);
      }
      ServiceNowBaseListWrapper groupRolesList = new ServiceNowGroupRolesWrapper();
      // Each group's role iterator is paged until it is exhausted, and all of its pages are merged
      // into one list.
      for (String currentGroupId : groupsList) {
        ServiceNowGroupRolesIterator groupRolesIterator = new ServiceNowGroupRolesIterator(service, context, currentGroupId, objectMapper);
        while (groupRolesIterator.hasNext()) {
          groupRolesList.addAll((Collection) groupRolesIterator.next());
        }
      }
      // Direct roles and group roles both become acl_ss clauses, while groups are only logged;
      // role admin with group role itil builds "acl_ss:admin acl_ss:itil " before trimming.
      StringBuilder logBuilder = new StringBuilder();
      StringBuilder filterBuilder = new StringBuilder();
      logBuilder.append("Permissions for user: ").append(userEmail).append("\n\n\tRoles:");
      for (String currentRole : rolesList) {
        logBuilder.append("\n\t\t").append(currentRole);
        filterBuilder.append("acl_ss").append(":").append(currentRole).append(" ");
      }
      logBuilder.append("\n\n\tGroups:");
      for (String currentGroup : groupsList) {
        logBuilder.append("\n\t\t").append(currentGroup);
      }
      logBuilder.append("\n\n\tGroup roles:");
      for (String currentGroupRole : groupRolesList) {
        logBuilder.append("\n\t\t").append(currentGroupRole);
        filterBuilder.append("acl_ss").append(":").append(currentGroupRole).append(" ");
      }
      logger.info(logBuilder.toString());
      String filterString = filterBuilder.toString();
      // Drops the single trailing space left by the last clause, giving "acl_ss:admin
      // acl_ss:itil".
      if (filterString.endsWith(" ")) {
        filterString = filterString.substring(0, filterString.length() - 1);
      }
      return toSecurityFilter(filterString, cacheKey);
    } catch (Throwable t) {
      logger.error(t.getMessage(), t);
      // This deny filter is built directly rather than through toSecurityFilter, so it is not
      // cached and the next call for the same key tries again.
      return new SecurityFilter("-acl_ss:*");
    } finally {
      // Service is shut down on every path, including the early returns and the failure
      // path.
      if (service != null) {
        service.shutdown();
      }
    }
  }

  /**
   * Reads every page of a roles iterator built with the flag false, unlike the single page read
   * for the fast path above.
   */
  private ServiceNowRoleWrapper getUserRoles(ServiceNowService service, ServiceNowContext context, String userEmail) {
    ServiceNowRolesIterator rolesIterator = new ServiceNowRolesIterator(service, context, userEmail, false, objectMapper);
    ServiceNowRoleWrapper roleWrapper = new ServiceNowRoleWrapper();
    while (rolesIterator.hasNext()) {
      roleWrapper.addAll((Collection) rolesIterator.next());
    }
    return roleWrapper;
  }

  /**
   * Reads every page of the user's groups into one wrapper, which the caller then iterates as
   * group ids.
   */
  private ServiceNowGroupsWrapper getUserGroups(ServiceNowService service, ServiceNowContext context, String userEmail) {
    ServiceNowGroupsIterator groupsIterator = new ServiceNowGroupsIterator(service, context, userEmail, objectMapper);
    ServiceNowGroupsWrapper groupsWrapper = new ServiceNowGroupsWrapper();
    while (groupsIterator.hasNext()) {
      groupsWrapper.addAll((Collection) groupsIterator.next());
    }
    return groupsWrapper;
  }

  /**
   * Every filter built through here is also cached, replacing any entry under the same key.
   */
  private SecurityFilter toSecurityFilter(String filter, String cacheKey) {
    SecurityFilter securityFilter = new SecurityFilter(filter);
    cacheFilter(securityFilter, cacheKey);
    return securityFilter;
  }

  private void cacheFilter(SecurityFilter filter, String cacheKey) {
    filtersCache.put(cacheKey, filter);
    logger.info("Security filter for user {}: {}", cacheKey, filter.toString());
  }
}
