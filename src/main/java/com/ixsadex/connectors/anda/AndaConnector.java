/*
 * Builds security filters per data source by handing off to AndaSecurityFilter plugins found
 * through ServiceLoader and matched on the data source's type. Each plugin gets a Guava cache
 * scoped to the data source id, configured from the data source's enable_security_trimming map.
 * The expiration in use is recorded, so a later call with changed settings drops the old cache and
 * builds a new one. init must run before buildSecurityFilter, since it loads the plugins and
 * creates both cache maps; reset also drops the cache and re-creates the crawldb directory.
 */
package com.ixsadex.connectors.anda;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaConnector extends Connector {

  private static final Logger logger = LoggerFactory.getLogger(AndaConnectorListener.class);

  /**
   * Keyed by data source id; an entry removed by clearCache is rebuilt on the next
   * buildSecurityFilter call.
   */
  private Map<String, Cache<String, SecurityFilter>> securityFilterCaches;
  /**
   * Expiration in seconds recorded when each cache was built, with 0 meaning caching was disabled;
   * compared with the current settings to detect changes.
   */
  private Map<String, Integer> securityFilterCacheExpirations;
  /**
   * Plugins keyed by type name; a later plugin with the same name replaces the earlier one here,
   * though both are still injected and initialized.
   */
  private Map<String, AndaSecurityFilter> securityFilterServices = new HashMap<>();
  /**
   * The Solr clients of the search cluster's collections, for connectors that keep documents of
   * their own there; null when the connector was made without them.
   */
  protected SolrClientFactory solrClientFactory;

  public AndaConnector() {
  }

  public AndaConnector(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  @Override
  public void init() {
    super.init();

    ServiceLoader<AndaSecurityFilter> serviceLoader =
        ServiceLoader.load(AndaSecurityFilter.class, AndaConnector.class.getClassLoader());

    initializeSecurityFilters(serviceLoader);
    securityFilterCaches = new ConcurrentHashMap<>();
    securityFilterCacheExpirations = new ConcurrentHashMap<>();
  }

  @VisibleForTesting
  void initializeSecurityFilters(ServiceLoader<AndaSecurityFilter> serviceLoader) {
    for (AndaSecurityFilter andaSecurityFilter : serviceLoader) {
      logger.info("Loading AndaSecurityFilter: " + andaSecurityFilter.getTypeName());
      securityFilterServices.put(andaSecurityFilter.getTypeName(), andaSecurityFilter);
      // Members are injected before init runs, so init can use them.
      getInjector().injectMembers(andaSecurityFilter);
      andaSecurityFilter.init();
    }
  }

  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
    logger.info("Building securityFilter for data source {}, user={}", ds.getId(),
        subject.getPrincipal());
    AndaSecurityFilter andaSecurityFilter = securityFilterServices.get(ds.getType());

    if (andaSecurityFilter == null) {
      logger.info("No AndaSecurityFilter for {}.",ds.getType());
      return null;
    }

    // Example: a cache built with 7200s while the settings now say 3600s makes this true, so the
    // old cache is invalidated and removed and compute below builds a 3600s one; on the first call
    // nothing is recorded, so this is true but clearCache finds nothing.
    if (dsCacheSettingsHaveChanged(ds)) {
      clearCache(ds.getId());
    }

    // compute keeps an existing cache and records an expiration only when it builds a new one.
    Cache<String, SecurityFilter> cache = securityFilterCaches.compute(ds.getId(), (k, v) -> {
      if (v != null) {
        return v;
      }

      if (!useSecurityTrimmingCache(ds)) {
        securityFilterCacheExpirations.put(ds.getId(), 0);
        logger.info("Caching of security filters disabled for data source {}", ds.getId());
        // The plugin gets a cache that stores nothing, so it builds a filter on every call.
        return getNoopCache();
      }

      securityFilterCacheExpirations.put(ds.getId(), getExpirationTime(ds));
      return getCache(ds);
    });

    return andaSecurityFilter.buildSecurityFilter(ds, subject, cache);
  }

  @Override
  public void reset(String dsID) throws Exception {
    DataSource ds = getDataSource(dsID);
    File f = AndaUtils.getCrawlDBPath(ds);

    clearCache(dsID);

    logger.info("Removing the crawldb for datasource '{}': [ {} ]", dsID, f.getCanonicalPath());

    super.reset(dsID);

    FileUtils.deleteDirectory(f);

    // The directory was just deleted, so false here means creation failed.
    if (!f.mkdirs()) {
      throw new Exception(
          "Failed to re-create the crawldb directory for datasource '" + dsID + "': [ " + f
              .getCanonicalPath() + " ]");
    }
  }

  @VisibleForTesting
  protected Map<String, Cache<String, SecurityFilter>> getSecurityFilterCaches() {
    return securityFilterCaches;
  }

  /**
   * True when no expiration is recorded yet, when caching was switched on or off, or when the
   * expiration differs from the recorded one.
   */
  private boolean dsCacheSettingsHaveChanged(DataSource ds) {
    if (!securityFilterCacheExpirations.containsKey(ds.getId())) {
      return true;
    }

    // still not using the cache
    if (!useSecurityTrimmingCache(ds) && securityFilterCacheExpirations.get(ds.getId()) == 0) {
      return false;
    }

    // still using the cache and the expiration time hasn't changed
    if (useSecurityTrimmingCache(ds)
        && securityFilterCacheExpirations.get(ds.getId()) == getExpirationTime(ds)) {
      return false;
    }

    return true;
  }

  private boolean useSecurityTrimmingCache(DataSource ds) {
    return this.readProperty(getSecurityTrimmingProperties(ds), "security_filter_cache", true);
  }

  /**
   * Returns the stored value only when its class is the default's class or a subtype; e.g.
   * cache_expiration_time given as a Long fails the Integer check, so 7200 is returned with a
   * warning.
   */
  private <T> T readProperty(Map<String, Object> map, String prop, T defaultValue) {
    if (map.containsKey(prop)) {
      Object o = map.get(prop);

      if (defaultValue.getClass().isAssignableFrom(o.getClass())) {
        return (T) o;
      }

      logger.warn(
          "Expected property {} to be of type {}, but found {}. Returning default value instead.",
          prop, defaultValue.getClass().getName(), o.getClass().getName());
    }

    return defaultValue;
  }

  /**
   * An absent or non-map setting yields an empty map, so every read falls back to its default.
   */
  private Map<String, Object> getSecurityTrimmingProperties(DataSource ds) {
    Object o = ds.getProperty("enable_security_trimming");
    if (o instanceof Map) {
      return (Map) o;
    }
    return Collections.emptyMap();
  }

  /**
   * Caching counts as enabled when enable_security_trimming is absent, yet this check then returns
   * a noop cache while 7200 is still recorded as the expiration.
   */
  private Cache<String, SecurityFilter> getCache(DataSource ds) {
    if (!ds.getProperties().containsKey("enable_security_trimming")
        || !(ds.getProperty("enable_security_trimming") instanceof Map)) {
      logger.warn("Unable to find caching settings. Defaulting to a noop cache.");
      return getNoopCache();
    }

    // if we've made it this far, the following should work
    int expirationTime = getExpirationTime(ds);
    logger.info("Configured security filter cache for {} with {}s expiration time",
        ds.getId(), expirationTime);

    return CacheBuilder.newBuilder()
        .expireAfterWrite(expirationTime, TimeUnit.SECONDS)
        .build();
  }

  /**
   * Seconds, as used by expireAfterWrite; 7200 when unset or of the wrong type.
   */
  private int getExpirationTime(DataSource ds) {
    return this.readProperty(
        getSecurityTrimmingProperties(ds),
        "cache_expiration_time",
        Integer.parseInt("7200"));
  }

  private void clearCache(final String dsID) {
    // Returning null removes the entry after it is invalidated, so the next build makes a fresh
    // cache.
    securityFilterCaches.computeIfPresent(dsID, (k, v) -> {
      logger.info("Clearing security filter cache for datasource {}", k);
      v.invalidateAll();
      return null;
    });
  }

  private Cache<String, SecurityFilter> getNoopCache() {
    // With maximum size 0, Guava evicts each entry at once, so every lookup misses.
    return CacheBuilder.newBuilder().maximumSize(0L).build();
  }
}
