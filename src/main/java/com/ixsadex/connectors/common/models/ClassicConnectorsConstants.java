package com.ixsadex.connectors.common.models;

import java.io.File;

public class ClassicConnectorsConstants {

  /**
   * Private constructor: this class only holds constants and is never instantiated.
   */
  private ClassicConnectorsConstants() {}
  public static final String CLASSIC_SERVICE_NAME = "connectors-classic";

  public static final String P_REMOVE_UNKNOWN_PROPS = "remove_unknown_props";

  public static final String P_VERIFY_ACCESS = "verify_access";

  public static final String P_VALIDATE = "validate";

  public static final String P_CLOSE = "close";

  public static final String P_ABORT = "abort";

  public static final String P_WAIT_TIME = "wait_time";

  public static final String P_FORCE = "force";

  public static final String P_REMOVE_OUTPUT = "remove_output";

  public static final String P_CUMULATIVE = "cumulative";

  public static final String METRICS_CONNECTOR_DS_COUNT_SUFFIX = ".datasource.count";

  public static final String CONNECTOR_PREFIX = "connector";

  /**
   * Adds a trailing dot to the prefix, giving "connector.".
   */
  public static final String CONNECTOR_ERROR_PREFIX = CONNECTOR_PREFIX + ".";

  public static final String TYPE = "type";

  public static final String CC_SOLR = "lucid.solr";

  public static final String CC_HDFS = "lucid.hdfs";

  public static final String CC_FTP = "lucid.ftp";

  public static final String CC_FILEUPLOAD = "lucid.fileupload";
  public static final String CC_TCS = "lucid.twitter-stream";
  public static final String CC_MONGO_DB = "lucid.mongodb";
  public static final String CC_JIVE = "lucid.jive";
  public static final String CC_SERVICENOW = "lucid.servicenow";
  public static final String CC_ZENDESK = "lucid.zendesk";

  /**
   * 1 * 1024 * 1024 = 1,048,576 bytes.
   */
  public static final int ONE_MEGABYTE = (1 * 1024 * 1024);

  /**
   * 10 * 1,048,576 = 10,485,760 bytes; Defaults uses this as the datasource max_bytes.
   */
  public static final int DEFAULT_MAX_BYTES = 10 * ONE_MEGABYTE;

  public static final String DOC_FAILED_PREFIX = "Doc failed: ";

  public static final String DOC_SUCCEEDED_PREFIX = "Doc succeeded: ";

  public static final String DOC_SKIPPED_PREFIX = "Doc skipped: ";

  private static final String ROOT_CLASSIC;
  public static final String CLASSIC_CONNECTORS;
  public static final String CONNECTORS_APP_DIR;
  public static final String CONNECTORS_PLUGINS_DIR;
  public static final String CONNECTORS_SHARED_DIR;
  public static final String CONNECTORS_PLUGINS_STAGING_DIR;
  public static final String CONNECTORS_DATA_DIR;
  public static final String CONNECTORS_RESOURCES_DIR;
  public static final String CONNECTORS_CRAWLDB_DIR;
  /**
   * Read from the classic.home system property with "/classic" as fallback; the directory
   * paths below are built from it when the property is set.
   */
  private static final String CLASSIC_HOME = System.getProperty("classic.home", "/classic");
  //Directory struct
  static
  {
    // All directories are rooted at the classic home when it is set, else at the JVM temp dir,
    // resolved once at class load. Changing either later has no effect on these paths.
    ROOT_CLASSIC = System.getProperty("classic.home") != null ? CLASSIC_HOME : System.getProperty("java.io.tmpdir");
    CLASSIC_CONNECTORS = ROOT_CLASSIC + File.separator + "apps" + File.separator + "connectors";
    CONNECTORS_APP_DIR = CLASSIC_CONNECTORS + File.separator + CLASSIC_SERVICE_NAME;
    CONNECTORS_PLUGINS_DIR = CONNECTORS_APP_DIR + File.separator + "plugins";
    CONNECTORS_SHARED_DIR = CONNECTORS_PLUGINS_DIR + File.separator + "shared";
    CONNECTORS_PLUGINS_STAGING_DIR = CONNECTORS_APP_DIR + File.separator + "plugins-staging";
    // The data tree sits beside apps, not under it, for example
    // <classic.home or tmpdir>/data/connectors/connectors-classic.
    CONNECTORS_DATA_DIR = ROOT_CLASSIC + File.separator + "data" + File.separator + "connectors" + File.separator + CLASSIC_SERVICE_NAME;
    CONNECTORS_RESOURCES_DIR = CONNECTORS_DATA_DIR + File.separator + "connector-resources";
    CONNECTORS_CRAWLDB_DIR = CONNECTORS_DATA_DIR + File.separator + "crawldb";
  }
}
