/*
 * Builds per-user Solr security filters for Salesforce data sources and resets a data source's
 * crawl state. To build a filter, it logs into Salesforce with the data source's credentials,
 * resolves the requesting principal to a Salesforce user id and writes a Lucene clause on acl_ss.
 * Results are cached per principal in a synchronized ten-entry LRU map that all calls share.
 */
package com.ixsadex.connectors.salesforce;

import com.google.inject.Provider;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.salesforce.util.SalesforceCrawlDB;
import com.ixsadex.connectors.salesforce.util.SalesforceLRUCache;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceConnector extends Connector {
  private transient Logger logger = LoggerFactory.getLogger(SalesforceConnector.class);
  private Map<String, SecurityFilter> securityFilterCache = Collections.synchronizedMap(new SalesforceLRUCache<>(10));
  private Provider<SalesforceClient> clientProvider;

  @Inject
  public SalesforceConnector(Provider<SalesforceClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  public SecurityFilter buildSecurityFilter(DataSource dataSource, Subject subject) {
    SecurityFilter response = null;
    logger.info("Building securityFilter");
    // Only data sources of type salesforce get a filter; every other type returns null.
    switch (dataSource.getType()) {
      case "salesforce": logger.info("Building securityFilter for Salesforce DS");
        response = buildSecurityFilterForSalesforce(dataSource, subject);
        break;
    }
    return response;
  }

  private SecurityFilter buildSecurityFilterForSalesforce(DataSource dataSource, Subject subject) {
    String user = subject.getPrincipal();

    SecurityFilter response = securityFilterCache.get(user);
    if (response != null) {
      logger.info("security filter for user {} found in cache {}", user, response);
      return response;
    }
    // Each cache miss creates a fresh client and service, and the finally block shuts the service
    // down.
    SalesforceClient salesforceClient = clientProvider.get();

    // Diagnostic mode defaults to false when the data source lacks the setting.
    salesforceClient.setDiagnosticMode(dataSource.getBoolean(SalesforceConfig.DIAGNOSTIC_MODE, false));

    SalesforceService salesforceService = new SalesforceService(salesforceClient,
      dataSource.getString(SalesforceConfig.SALESFORCE_USERNAME),
      dataSource.getString(SalesforceConfig.SALESFORCE_PASSWORD),
      dataSource.getString(SalesforceConfig.CONNECTED_APP_CLIENT_ID),
      dataSource.getString(SalesforceConfig.CONNECTED_APP_CLIENT_SECRET),
      dataSource.getBoolean(SalesforceConfig.DIAGNOSTIC_MODE),
      dataSource.getBoolean(SalesforceConfig.IS_PRODUCTION_ENVIRONMENT),
      Collections.emptySet(),
      null
    );

    try {
      salesforceService.start();
      String userId = salesforceService.getUserByAlias(user);
      StringBuilder filter = new StringBuilder();
      filter.append("{!lucene q.op=OR} ");
      // A found id such as 005A gives {!lucene q.op=OR} acl_ss:005A; with no match, the clause
      // -acl_ss:* keeps only documents that have no acl_ss value.
      if(userId != null) {
        filter.append("acl_ss").append(":").append(userId);
        logger.info("Security filter for user: " + user + " = " + filter.toString());
      } else {
        filter.append("-acl_ss").append(":*");
      }

      SecurityFilter securityFilter = new SecurityFilter(filter.toString());
      // Both outcomes of a completed lookup are cached; an exception skips this line, so the next
      // call for the same principal tries Salesforce again.
      securityFilterCache.put(user, securityFilter);

      return securityFilter;
    } catch (Throwable t) {
      logger.info("Error retrieving user ", t);
    } finally {
      salesforceService.shutdown();
    }

    return null;
  }

  /**
   * Resets the connector states.
   * It removes the Mapdb which stores already crawled ids
   * @param datasourceId The data source id
   * @throws Exception
   */
  @Override
  public void reset(String datasourceId) throws Exception {
    super.reset(datasourceId);
    // After the base reset, removes the stored record of crawled ids for this data source.
    SalesforceCrawlDB crawlDB = new SalesforceCrawlDB(datasourceId, true);
    crawlDB.removeDatabase();
  }
}
