/*
 * Holds the Jive data source settings as public mutable fields, which callers fill in directly or
 * through setExcludedContentTypes, and logs them as one block. printConfiguration builds a single
 * multi-line string and sends it in one info call. It reads contentsToCrawl and placesToCrawl
 * without a null check, so both must be set before it is called. The password and client secret
 * are never included in the logged text.
 */
package com.ixsadex.connectors.jive.wrapper;

import com.ixsadex.connectors.spnego.SpnegoAuth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveContext {
  /**
   * Logger instance
   */
  private final Logger logger = LoggerFactory.getLogger(JiveContext.class);

  /**
   * Jive Instance URL
   */
  public String jiveInstanceURL;
  public String username;
  public String password;
  public String clientId;
  public String clientSecret;

  // Spnego auth config.
  public SpnegoAuth spnegoAuth;
  //proxy endpoint for authenticating against kerberos  
  public String kerberosSSOEndpoint;
  //proxy cookie ttl
  public Long kerberosSSOCookieTTL;

  public int batchSize;
  public int requestThreadCount;
  public int requestTimeout;
  public boolean enableSecurityTrimming;
  public boolean diagnosticMode;
  public Set<String> excludedContentTypes;
  public long maxFileSize;
  public boolean useOAuth;
  public Set<String> contentsToCrawl;
  public Set<String> placesToCrawl;
  public boolean fetchAnnouncements;
  /**
   * This is the only collection created with the object, so printConfiguration can walk it even
   * when no filter was added. Each key maps to a set that is printed with its toString.
   */
  public Map<String, Set<String>> placesFilters = new HashMap<String, Set<String>>();
  public long requestDelay;
  public HttpHost proxy;
  public long retryDelay;
  public long maxRetryExecutions;
  public boolean fetchUsers;
  public boolean fetchDeactivatedUsers;
  public boolean fetchPersonalBlogs;
  public int fetchThreads;
  public int producerThreads;
  public int queueCapacity;
  public String defaultContentEncoding;

  /**
   * Logs out all the jive data source configuration 
   */
  public void printConfiguration() {
    StringBuilder builder = new StringBuilder();
    builder.append("\n\nJive Datasource Configuartion:");
    builder.append("\n\tJive instance URL: [").append(jiveInstanceURL).append("]");
    if (proxy != null) {
      builder.append("\n\tProxy address: [").append(proxy.getSchemeName()).append("://")
        .append(proxy.getHostName()).append(":").append(proxy.getPort()).append("]");
    }
    builder.append("\n\tSpnego Auth: [").append(spnegoAuth).append("]");
    builder.append("\n\tJive username: [").append(username).append("]");
    builder.append("\n\tJive Add On Client Id: [").append(clientId).append("]");
    // Calling toString on a null contentsToCrawl or placesToCrawl throws NullPointerException and
    // stops the whole log message.
    builder.append("\n\tContents to crawl: ").append(contentsToCrawl.toString());
    builder.append("\n\tPlaces to crawl: ").append(placesToCrawl.toString());
    builder.append("\n\tBatch size: [").append(batchSize).append("]");
    builder.append("\n\tRequest timeout: [").append(requestTimeout).append("]");
    builder.append("\n\tEnable Security trimming: [").append(enableSecurityTrimming).append("]");
    builder.append("\n\tMax file size: [").append(maxFileSize).append("]");
    builder.append("\n\tDefault Content Encoding: [").append(defaultContentEncoding).append("]");
    builder.append("\n\tUse OAuth: [").append(useOAuth).append("]");
    builder.append("\n\tFetch Announcements: [").append(fetchAnnouncements).append("]");
    builder.append("\n\tFetch Users: [").append(fetchUsers).append("]");
    builder.append("\n\tFetch Deactivated Users: [").append(fetchDeactivatedUsers).append("]");
    builder.append("\n\tFetch personal blogs: [").append(fetchPersonalBlogs).append("]");

    builder.append("\n\tPlace filters: ");
    // Each filter becomes its own indented key=>set line. A key whose value set is null would
    // throw at toString.
    for (Map.Entry<String, Set<String>> currentEntry : placesFilters.entrySet()) {
      builder.append("\n\t\t").append(currentEntry.getKey()).append("=>").append(currentEntry.getValue().toString());
    }

    builder.append("\n\tRequest delay: [").append(requestDelay).append("]");
    builder.append("\n\tRetry delay: [").append(retryDelay).append("]");
    builder.append("\n\tMaximum retry executions: [").append(maxRetryExecutions).append("]");
    builder.append("\n\tFetch threads: [").append(fetchThreads).append("]");
    builder.append("\n\tProducer threads: [").append(producerThreads).append("]");
    builder.append("\n\tQueue capacity: [").append(queueCapacity).append("]");

    builder.append("\n\tExcluded content types:");
    // A null set and an empty set both print the same placeholder line, so the log does not show
    // which of the two it was.
    if (excludedContentTypes != null && excludedContentTypes.size() > 0) {
      for (String contentType : excludedContentTypes) {
        builder.append("\n\t\t").append(contentType);
      }
    } else {
      builder.append("\n\t\tNo excluded content types were set");
    }


    builder.append("\n\n");
    logger.info(builder.toString());
  }

  /**
   * Replaces the excluded set rather than adding to it, and reuses the existing instance once one
   * has been created. A null list throws at the loop after the set has already been emptied. A
   * null element throws at trim.
   */
  public void setExcludedContentTypes(List<String> userExcludedContentTypes){
    if (excludedContentTypes == null){
      excludedContentTypes = new HashSet<String>();
    }

    excludedContentTypes.clear();

    for(String currentItem : userExcludedContentTypes){
      // Entries that are empty or only whitespace are skipped, so a list like ["", "  "] leaves
      // the set empty.
      if (currentItem.trim().isEmpty()){
        continue;
      }
      // Values are lower-cased and trimmed, so " PDF " and "pdf" both end up as the single entry
      // "pdf".
      excludedContentTypes.add(currentItem.toLowerCase().trim());
    }
  }



}
