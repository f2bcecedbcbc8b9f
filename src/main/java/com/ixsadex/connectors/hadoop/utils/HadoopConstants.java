/*
 * Shared string constants for launching the ingest job: the job jar prefix, job and output-format
 * class names, counter lookup keys, and "-D" property prefixes.
 */
package com.ixsadex.connectors.hadoop.utils;

public interface HadoopConstants {
  public static final String JOB_JAR_PREFIX = "ixsadex-hadoop-job";
  public static final String PASS_ENVIRONMENT_VARIABLES = "lucid.hadoop.job.pass-env-vars";
  public static final String INGEST_JOB = "com.ixsadex.hadoop.ingest.IngestJob";
  public static final String FUSION_OUTPUT_FORMAT = "com.ixsadex.hadoop.io.FusionOutputFormat";
  public static final String KRB5CCNAME = "KRB5CCNAME";

  /**
   * Counter keys in the form "[group][counter]"; a lookup matches only when the whole string is
   * exactly equal.
   */
  public static final String DOCSADDEDKEY = "[com.ixsadex.hadoop.ingest.BaseHadoopIngest$Counters][DOCS_ADDED]";
  public static final String DOCSFAILEDKEY = "[com.ixsadex.hadoop.ingest.BaseHadoopIngest$Counters][DOCS_CONVERT_FAILED]";

  /**
   * Each property constant ends with "=", so the value is simply appended, e.g.
   * DATASOURCE_ARGUMENT + "ds1" gives "-Ddatasource=ds1".
   */
  public final static String D_PREFIX = "-D";
  public final static String DATASOURCE_ARGUMENT = D_PREFIX + "datasource=";
  public final static String DATASOURCE_TYPE = D_PREFIX + "datasource.type=";
  public final static String DATASOURCE_PIPELINE = D_PREFIX + "datasource.pipeline=";
  public final static String BATCHID_ARGUMENT = D_PREFIX+"batchid=";
  public final static String FUSION_USER = D_PREFIX+"fusion.user=";
  public final static String ENDPOINTS = D_PREFIX+ "fusion.endpoints=";
  public final static String PASSWORD = D_PREFIX+ "fusion.pass=";
  public final static String FUSION_AUTHLOGIN = D_PREFIX+"java.security.auth.login.config=";
  public final static String FUSION_APPNAME = D_PREFIX+"fusion.jaas.appname=";
  public final static String FAIL_ON_ERROR = D_PREFIX+"fusion.fail.on.error=";
  public final static String BATCH_SIZE = D_PREFIX+"fusion.batchSize=";
  public final static String BUFFER_TIMEOUTSMS = D_PREFIX+"fusion.buffer.timeoutms=";



}
