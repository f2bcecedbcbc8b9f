/*
 * Collects the throughput, timing and retry settings for fetching and emitting documents. Thread
 * counts, batch size, delay, timeout and both retry counts are integers with defaults, but no
 * bounds are declared for them. Emit retries, failing fast on start links and obeying the
 * robots.txt Crawl-Delay default to true, while the per-host fetch delay has no default.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface CrawlPerformanceConfig extends Model {

  /**
   * This only matters when fetchDelayMS (order 5) is non-zero, because it only decides whether
   * that delay is applied per host.
   */
  @Property(title = "Fetch delay per host",
      description = "If true, the 'Fetch delay (ms)' property will be applied for each host.",
      hints = {"v1LegacyId:fetchDelayMSPerHost", "advanced"}, order = 1)
  @BooleanSchema
  Boolean fetchDelayMSPerHost();

  /**
   * Fetching and emitting have separate thread counts, each defaulting to 5, so either stage can
   * be tuned without changing the other.
   */
  @Property(title = "Fetch threads",
      description = "The number of threads to use during fetching. The default is 5.",
      hints = {"v1LegacyId:fetchThreads"}, order = 2)
  @NumberSchema(defaultValue=5)
  Integer fetchThreads();

  @Property(title = "Emit threads",
      description = "The number of threads used to send documents from the connector to the index pipeline. "
              + "The default is 5.",
      hints = {"v1LegacyId:emitThreads"}, order = 3)
  @NumberSchema(defaultValue=5)
  Integer emitThreads();

  /**
   * The accessor is named chunkSize after its v1LegacyId key. At the default of 1, each fetching
   * round takes a single item.
   */
  @Property(title = "Fetch batch size",
      description = "The number of items to batch for each round of fetching. A higher value can make crawling "
              + "faster, but memory usage is also increased. The default is 1.",
      hints = {"v1LegacyId:chunkSize", "advanced"}, order = 4)
  @NumberSchema(defaultValue=1)
  Integer chunkSize();

  /**
   * The value is in milliseconds. At the default of 0 there is no throttling; for example, 500
   * allows at most two requests per second, or per host when fetchDelayMSPerHost is true.
   */
  @Property(title = "Fetch delay",
      description = "Number of milliseconds to wait between fetch requests. The default is 0. This property "
              + "can be used to throttle a crawl if necessary.",
      hints = {"v1LegacyId:fetchDelayMS", "advanced"}, order = 5)
  @NumberSchema(defaultValue=0)
  Integer fetchDelayMS();

  @Property(title = "Retry emits",
      description = "Set to true for emit batch failures to be retried on a document-by-document basis.",
      hints = {"v1LegacyId:retryEmit", "advanced"}, order = 6)
  @BooleanSchema(defaultValue=true)
  Boolean retryEmit();

  @Property(title = "Fail crawl if start links are invalid",
      description = "If true, when Fusion cannot connect to any of the provided start links, the crawl is "
              + "stopped and an exception logged.",
      hints = {"v1LegacyId:failFastOnStartLinkFailure", "advanced"}, order = 7)
  @BooleanSchema(defaultValue=true)
  Boolean failFastOnStartLinkFailure();

  /**
   * The default of 10000 ms is 10 seconds.
   */
  @Property(title = "Connection timeout (ms)",
      description = "Time in milliseconds to wait for server response.",
      hints = {"v1LegacyId:f.timeoutMS", "advanced"}, order = 8)
  @NumberSchema(defaultValue=10000)
  Integer timeoutMS();


  /**
   * This counts retries, not attempts. A value of 3 allows up to 4 requests in total for one URL,
   * and the default of 0 makes a single attempt.
   */
  @Property(title = "Request Retry Count",
      description = "If an http request fails, retry up to this many times before giving up. "
              + "If set to 0, requests will not be retried. "
              + "This is useful in situations where your crawls are "
                + "failing with errors like \"The target server failed to respond\".",
      hints = {"v1LegacyId:f.requestRetryCount"}, order = 9)
  @NumberSchema(defaultValue=0)
  Integer requestRetryCount();

  @Property(title = "Obey robots.txt Crawl-Delay",
      description = "If true, Crawl-Delay rules in robots.txt will be obeyed. Disabling this option "
              + "will speed up crawling, but is considered negative behavior for sites you do not control.",
      hints = {"v1LegacyId:f.obeyRobotsDelay", "advanced"}, order = 10)
  @BooleanSchema(defaultValue=true)
  Boolean obeyRobotsDelay();

  /**
   * This is separate from requestRetryCount: it bounds how many times the parser tries to get
   * content, and it also defaults to 0.
   */
  @Property(title = "Max Parser Retries",
      description = "The maximum number of times the configured parser will try getting content before giving up",
      hints = {"v1LegacyId:parserRetryCount"}, order = 11)
  @NumberSchema(defaultValue=0)
  Integer parserRetryCount();

}
