/*
 * Reads each setting from system properties on every call, so a property changed while running is
 * seen at the next call. An unset setting falls back to the default given in its getter.
 */
package com.ixsadex.apollo.component;

/**
 * The service's settings, from Java system properties, each with a default.
 */
public class ConfigurationComponent {

  public static final String HOSTNAME = "connectors.host";
  public static final String PORT = "connectors.port";
  public static final String REMOTE_PIPELINE = "connectors.pipeline.remote";
  public static final String ZK_CONNECT = "connectors.zk.connect";
  public static final String ENCRYPTION_KEY = "connectors.encryption.key";
  public static final String S3_ENDPOINT = "connectors.s3.endpoint";
  public static final String DROPBOX_HOST = "connectors.dropbox.host";
  public static final String AZURE_ENDPOINTS = "connectors.azure.endpoints";
  public static final String SALESFORCE_LOGIN_URL = "connectors.salesforce.login_url";

  public String getAppHostname() {
    return System.getProperty(HOSTNAME, "127.0.0.1");
  }

  public int getAppPort() {
    // Integer.getInteger also falls back to 8984 when the property is not a valid integer.
    return Integer.getInteger(PORT, 8984);
  }

  public String getZkConnect() {
    return System.getProperty(ZK_CONNECT, "127.0.0.1:2181");
  }

  /**
   * The secret that stored data source secrets are encrypted with.
   */
  public String getEncryptionKey() {
    return System.getProperty(ENCRYPTION_KEY, "connectors");
  }

  public boolean isRemotePipeline() {
    // True only when the property is "true" in any letter case; unset or any other value gives
    // false.
    return Boolean.getBoolean(REMOTE_PIPELINE);
  }
}
