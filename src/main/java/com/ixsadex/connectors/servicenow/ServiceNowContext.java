/*
 * Holds the connector's settings and token fields as plain public mutable fields, which other
 * classes fill and read. toString builds a multi-line summary for logs that leaves out the
 * password, the client secret and both tokens. toString also walks
 * excludedFieldValuesByFieldNames, so that map must be set before it is called.
 */
package com.ixsadex.connectors.servicenow;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Context class which stores connector config properties
 */
public class ServiceNowContext {

  public String instanceURL;
  public String username;
  public String password;
  public String oauthApplicationClientId;
  public String oauthApplicationClientSecret;
  public List<String> tablesToCrawl;
  /**
   * The primitive int and boolean fields read as 0 and false if never set, while proxyPort stays
   * null.
   */
  public int batchSize;
  public boolean diagnosticMode;
  public boolean enableSecurityTrimming;
  public String accessToken;
  public String refreshToken;
  public String proxyType;
  public String proxyHost;
  public Integer proxyPort;
  public Map<String, Set<String>> excludedFieldValuesByFieldNames;

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ServiceNow context");
    builder.append("\n\tInstance URL:\t\t").append(instanceURL);
    builder.append("\n\tUsername:\t\t").append(username);
    builder.append("\n\tBatch size:\t\t").append(batchSize);
    builder.append("\n\tOAuth Application Client Id:\t\t").append(oauthApplicationClientId);
    builder.append("\n\tTables to crawl:\t\t").append(tablesToCrawl);
    builder.append("\n\tDiagnostic Mode:\t\t").append(diagnosticMode);
    builder.append("\n\tSecurity trimming enabled:\t\t").append(enableSecurityTrimming);
    builder.append("\n\tProxy type:\t\t").append(proxyType);
    builder.append("\n\tProxy host:\t\t").append(proxyHost);
    builder.append("\n\tProxy port:\t\t").append(proxyPort);
    builder.append("\n\tExcluded Field values by Field name:");
    // A null map throws NullPointerException here, and an empty map adds only the heading line.
    for (Map.Entry<String, Set<String>> currentEntry : excludedFieldValuesByFieldNames.entrySet()) {
      builder.append("\n\t\t").append(currentEntry.getKey()).append(" - ").append(currentEntry.getValue());
    }
    return builder.toString();
  }
}
