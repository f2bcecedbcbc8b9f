/*
 * Runs a web crawl by turning the plugin's structured config into a flat property map for a
 * standalone crawl engine. It runs that engine on a background thread and relays each crawled
 * document back through the fetch context. The first fetch with no id, or a fetch of the re-crawl
 * checkpoint, starts the engine and emits a transient status candidate. Each later fetch of a
 * status candidate checks engineRunning; while it is true, it waits and emits another candidate,
 * so polling continues until the engine thread finishes. start must run before fetch because it
 * creates the executor, and stop shuts that executor down.
 */
package com.ixsadex.connector.plugins.web.fetcher;

import com.google.common.collect.Maps;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.connector.plugins.web.config.BasicAuthConfig;
import com.ixsadex.connector.plugins.web.config.CrawlAuthenticationConfig;
import com.ixsadex.connector.plugins.web.config.CrawlHistoryConfig;
import com.ixsadex.connector.plugins.web.config.CrawlIdConfig;
import com.ixsadex.connector.plugins.web.config.CrawlPerformanceConfig;
import com.ixsadex.connector.plugins.web.config.DedupeConfig;
import com.ixsadex.connector.plugins.web.config.DigestAuthConfig;
import com.ixsadex.connector.plugins.web.config.DocumentParsingConfig;
import com.ixsadex.connector.plugins.web.config.FormAuthConfig;
import com.ixsadex.connector.plugins.web.config.JavascriptEvaluationConfig;
import com.ixsadex.connector.plugins.web.config.LimitDocumentsConfig;
import com.ixsadex.connector.plugins.web.config.LinkDiscoveryConfig;
import com.ixsadex.connector.plugins.web.config.NtlmAuthConfig;
import com.ixsadex.connector.plugins.web.config.RecrawlRulesConfig;
import com.ixsadex.connector.plugins.web.config.SamlAuthConfig;
import com.ixsadex.connector.plugins.web.config.V2ConfigToV1Config;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connectors.anda.AndaConnector;
import com.ixsadex.connectors.anda.AndaFetcher;
import com.ixsadex.connectors.anda.type.WebAndaType;
import com.ixsadex.connectors.engine.StandaloneEngine;
import com.ixsadex.connectors.engine.StandaloneEngineConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import crawler.common.tokenauth.AccessTokenConfig;
import crawler.emit.FusionPipelineDocument;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebFetcher implements ContentFetcher {
  /**
   * Metadata key under which the first status candidate records the engine start time in epoch
   * millis; handleStatusCandidate reads it back to log elapsed time.
   */
  public static final String STARTED_ON_EPOCH_MILLI = "started_on_epoch_milli";

  /**
   * Delay in milliseconds between status polls, read once at class load from the asyncJobPollEvery
   * system property, with 5000 as the default; a non-numeric value makes Long.parseLong throw
   * during class initialization.
   */
  public static final long ASYNC_JOB_POLL_EVERY = Long.parseLong(System.getProperty("asyncJobPollEvery", "5000"));

  private static final Logger LOG = LoggerFactory.getLogger(WebFetcher.class);
  /**
   * Id of the checkpoint emitted on every engine start; a later fetch input with exactly this id
   * is treated as a re-crawl rather than a first run.
   */
  private static final String RECRAWL_CHECKPOINT = "re-crawl";
  private final WebConfig config;
  WebConfig.Properties props;
  /**
   * Created in start and used by fetch and stop, so calling fetch or stop before start meets a
   * null executor.
   */
  private ExecutorService executorService;
  private StandaloneEngine standaloneEngine;
  private StandaloneEngineConfig standaloneEngineConfig;
  /**
   * Shared between the engine thread and fetch calls; the atomic makes the engine thread's final
   * write visible to status polls on other threads.
   */
  private AtomicBoolean engineRunning = new AtomicBoolean(false);
  /**
   * Read by handleStatusCandidate; if it holds a throwable once the engine has stopped, an error
   * item is emitted instead of the done log.
   */
  private AtomicReference<Throwable> fatalError = new AtomicReference<>();

  @Inject
  public WebFetcher(WebConfig config) {
    this.config = config;
    props = config.properties();

    // Flat property map handed to the engine; each copyV2PropsToV1 call copies one config
    // section's values into it.
    Map<String, Object> dataSourceProperties = Maps.newHashMap();
    V2ConfigToV1Config.copyV2PropsToV1(props.limitDocumentsConfig(), dataSourceProperties, LimitDocumentsConfig.class);
    V2ConfigToV1Config.copyV2PropsToV1(props.crawlIdConfig(), dataSourceProperties, CrawlIdConfig.class);
    V2ConfigToV1Config.copyV2PropsToV1(props.dedupeConfig(), dataSourceProperties, DedupeConfig.class);
    V2ConfigToV1Config.copyV2PropsToV1(props.crawlHistoryConfig(), dataSourceProperties, CrawlHistoryConfig.class);
    V2ConfigToV1Config.copyV2PropsToV1(props.crawlAuthenticationConfig(), dataSourceProperties, CrawlAuthenticationConfig.class);
    V2ConfigToV1Config.copyV2PropsToV1(props.crawlPerformanceConfig(), dataSourceProperties, CrawlPerformanceConfig.class);
    V2ConfigToV1Config.copyV2PropsToV1(props.recrawlRulesConfig(), dataSourceProperties, RecrawlRulesConfig.class);
    V2ConfigToV1Config.copyV2PropsToV1(props.linkDiscoveryConfig(), dataSourceProperties, LinkDiscoveryConfig.class);
    V2ConfigToV1Config.copyV2PropsToV1(props.documentParsingConfig(), dataSourceProperties, DocumentParsingConfig.class);
    V2ConfigToV1Config.copyV2PropsToV1(props.javascriptEvaluationConfig(), dataSourceProperties, JavascriptEvaluationConfig.class);

    Map<String, Object> oAuthProps = Maps.newHashMap();
    V2ConfigToV1Config.copyV2PropsToV1(props.crawlAuthenticationConfig().accessTokenConfig(), oAuthProps, AccessTokenConfig.class);
    // Token settings are stored as their own nested map under a single key rather than merged flat
    // with the other sections.
    dataSourceProperties.put("f" + "." + "accessTokenConfig", oAuthProps);

    // One list is reused across auth kinds; after a non-empty list is stored, it is replaced with
    // a fresh one so the next kind does not append to the stored list. An auth kind with no
    // entries adds no key at all.
    List<Object> authsList = new ArrayList<>();

    List<BasicAuthConfig> basicAuths = props.crawlAuthenticationConfig().basicAuth();
    for (BasicAuthConfig basicAuthConfig : basicAuths) {
      Map<String, Object> basicAuthConfigMap = Maps.newHashMap();
      V2ConfigToV1Config.copyV2PropsToV1(basicAuthConfig, basicAuthConfigMap, BasicAuthConfig.class);
      authsList.add(basicAuthConfigMap);
    }
    if (!authsList.isEmpty()) {
      dataSourceProperties.put("f" + "." + "basicAuth", authsList);
      authsList = new ArrayList<>();
    }

    List<FormAuthConfig> formAuths = props.crawlAuthenticationConfig().formAuth();
    for (FormAuthConfig formAuthConfig : formAuths) {
      Map<String, Object> formAuthConfigMap = Maps.newHashMap();
      V2ConfigToV1Config.copyV2PropsToV1(formAuthConfig, formAuthConfigMap, FormAuthConfig.class);
      // Form params arrive as a list of key/value pairs and are turned into a map; if a key
      // repeats, the last pair wins.
      List<FormAuthConfig.Params> params = formAuthConfig.paramsList();
      Map<String, String> mapParams = new HashMap<>();
      for (FormAuthConfig.Params p : params) {
        mapParams.put(p.key(), p.value());
      }
      formAuthConfigMap.put("params", mapParams);
      authsList.add(formAuthConfigMap);
    }
    if (!authsList.isEmpty()) {
      dataSourceProperties.put("f" + "." + "formAuth", authsList);
      authsList = new ArrayList<>();
    }

    List<SamlAuthConfig> samlAuths = props.crawlAuthenticationConfig().samlAuth();
    for (SamlAuthConfig samlAuthConfig : samlAuths) {
      Map<String, Object> samlAuthConfigMap = Maps.newHashMap();
      V2ConfigToV1Config.copyV2PropsToV1(samlAuthConfig, samlAuthConfigMap, SamlAuthConfig.class);
      // SAML params reuse the form param type and get the same list-to-map conversion, with the
      // same last-wins rule for repeated keys.
      List<FormAuthConfig.Params> params = samlAuthConfig.paramsList();
      Map<String, String> mapParams = new HashMap<>();
      for (FormAuthConfig.Params p : params) {
        mapParams.put(p.key(), p.value());
      }
      samlAuthConfigMap.put("params", mapParams);
      authsList.add(samlAuthConfigMap);
    }
    if (!authsList.isEmpty()) {
      dataSourceProperties.put("f" + "." + "samlAuth", authsList);
      authsList = new ArrayList<>();
    }
    List<NtlmAuthConfig> ntlmAuths = props.crawlAuthenticationConfig().ntlmAuth();
    for (NtlmAuthConfig ntlmAuthConfig : ntlmAuths) {
      Map<String, Object> ntlmAuthConfigMap = Maps.newHashMap();
      V2ConfigToV1Config.copyV2PropsToV1(ntlmAuthConfig, ntlmAuthConfigMap, NtlmAuthConfig.class);
      authsList.add(ntlmAuthConfigMap);
    }
    if (!authsList.isEmpty()) {
      dataSourceProperties.put("f" + "." + "ntlmAuth", authsList);
      authsList = new ArrayList<>();
    }

    List<DigestAuthConfig> digestAuths = props.crawlAuthenticationConfig().digestAuth();
    for (DigestAuthConfig digestAuthConfig : digestAuths) {
      Map<String, Object> digestAuthConfigMap = Maps.newHashMap();
      V2ConfigToV1Config.copyV2PropsToV1(digestAuthConfig, digestAuthConfigMap, DigestAuthConfig.class);
      authsList.add(digestAuthConfigMap);
    }
    if (!authsList.isEmpty()) {
      dataSourceProperties.put("f" + "." + "digestAuth", authsList);
    }

    // Start links are stored as a String array, while the bulk links and rewrite script are passed
    // through unchanged.
    dataSourceProperties.put("startLinks", props.startLinks().toArray(new String[0]));
    dataSourceProperties.put("bulkStartLinks", props.bulkStartLinks());
    dataSourceProperties.put("rewriteLinkScript", props.rewriteLinkScript());

    // The engine runs AndaConnector with the web data source type and the property map built
    // above, under this config's id.
    standaloneEngineConfig = new StandaloneEngineConfig()
        .setConnectorClassName(AndaConnector.class.getName())
        .setConfigType("Web-connector")
        .setFetcher(new AndaFetcher(null))
        .setConnectorName("web")
        .setConnectorType("lucid.web")
        .setDataSourceType(new WebAndaType())
        .setDataSourceProperties(dataSourceProperties)
        .setDataSourceId(config.id());

    standaloneEngine = new StandaloneEngine();
  }

  @Override
  public StartResult start(StartContext context) {
    // A single-thread executor means at most one engine run executes at a time on it.
    executorService = Executors.newSingleThreadExecutor();
    return ContentFetcher.super.start(context);
  }

  @Override
  public FetchResult fetch(FetchContext fetchContext) {
    FetchInput input = fetchContext.getFetchInput();
    boolean reCrawl = false;

    // Because of short-circuiting, an input with no id skips the assignment and leaves reCrawl
    // false; only an input whose id equals RECRAWL_CHECKPOINT sets it true.
    if (!input.hasId() || (reCrawl = RECRAWL_CHECKPOINT.equals(input.getId()))) {
      // First run (fetch input without ID) or re-crawl checkpoint
      fetchContext
          .newCheckpoint(RECRAWL_CHECKPOINT)
          .emit();

      // Only a first run sets clearCrawlDB; a re-crawl leaves whatever value the engine config
      // already holds.
      if (!reCrawl) {
        standaloneEngineConfig.setClearCrawlDB(true);
      }

      // Separate thread for executing the standalone engine
      WebFetcher thisWebFetcher = this;
      // Set before the task is queued, so a status candidate fetched before the engine thread
      // starts still sees the engine running.
      engineRunning.set(true);
      // Each pipeline document the engine produces is handed to consumePipelineDocument together
      // with the fetch context of the call that started the run.
      executorService.execute(() -> {
        try {
          standaloneEngine.runEngine(standaloneEngineConfig, pipelineDoc ->
              thisWebFetcher.consumePipelineDocument(pipelineDoc, fetchContext));
        } catch (Exception e) {
          // The stack trace goes into an error item whose id is the current local time; the return
          // still runs the finally block, so engineRunning drops to false on success and failure
          // alike.
          fetchContext
              .newError(LocalDateTime.now().toString())
              .metadata(m -> m.setString("fatal-error", ExceptionUtils.getStackTrace(e)))
              .emit();
          return;
        } finally {
          engineRunning.set(false);
        }
      });
      // shutdown lets the queued engine task run to completion but rejects any later submission to
      // this executor. The transient candidate emitted next starts the polling loop handled by
      // handleStatusCandidate.
      executorService.shutdown();

      // Schedule status candidate
      fetchContext
          .newCandidate(LocalDateTime.now().toString())
          .metadata(m -> m.setLong(STARTED_ON_EPOCH_MILLI, Instant.now().toEpochMilli()))
          .withTransient(true)
          .emit();
    } else {
      // Any other id is treated as a status candidate; standaloneEngine is set in the constructor,
      // so it is null here only if setStandaloneEngine was given null.
      if (standaloneEngine != null) {
        handleStatusCandidate(fetchContext);
      } else {
        LOG.info("Seems to be a fetch item from a previous crawl. Ignoring: {}", fetchContext.getFetchInput());
      }
    }
    return fetchContext.newResult();
  }

  @Override
  public StopResult stop(StopContext context) {
    // shutdownNow interrupts the engine thread. engineRunning is also cleared here, so a status
    // poll that arrives after stop schedules no further candidate.
    executorService.shutdownNow();
    engineRunning.set(false);
    return ContentFetcher.super.stop(context);
  }

  StandaloneEngine getStandaloneEngine() {
    return standaloneEngine;
  }

  /**
   * Replaces the engine that the next run-starting fetch will use; a null value makes later status
   * fetches log and ignore their input.
   */
  public void setStandaloneEngine(StandaloneEngine standaloneEngine) {
    this.standaloneEngine = standaloneEngine;
  }

  boolean isEngineRunning() {
    return engineRunning.get();
  }

  public StandaloneEngineConfig getConfig() {
    return standaloneEngineConfig;
  }

  private void consumePipelineDocument(PipelineDocument pipelineDoc, FetchContext fetchContext) {
    // Documents without an id are dropped, since every emitted item is keyed by that id.
    if (pipelineDoc.getId() == null) return;

    // Fusion documents supply their own input stream and extra properties; other documents are
    // emitted with an empty extra-property map.
    if(pipelineDoc instanceof FusionPipelineDocument) {
      FusionPipelineDocument pipelineDocFusion = (FusionPipelineDocument) pipelineDoc;
      fetchContext.newContent(pipelineDocFusion.getId(), pipelineDocFusion.getInputStream())
          .fields(consumer(pipelineDocFusion, pipelineDocFusion.getAdditionalProperties()))
          .emit();
    } else {
      // Without content bytes, only the fields are emitted as a document. With bytes, the supplier
      // builds a new ByteArrayInputStream on each call, so the content can be read more than once.
      byte[] content = pipelineDoc.getContent();
      if (content == null) {
        fetchContext.newDocument(pipelineDoc.getId()).fields(consumer(pipelineDoc, new HashMap<>())).emit();
      } else {
          fetchContext.newContent(pipelineDoc.getId(), () -> new ByteArrayInputStream(content))
              .fields(consumer(pipelineDoc, new HashMap<>())).emit();
      }
    }
  }

  /**
   * Flattens each field's value list. For example, title [A] becomes "A"; tags [x, null, y]
   * becomes the list [x, y]; a field with no values or a single null value is omitted; several
   * all-null values become an empty list.
   */
  private Consumer<MapBuilder> consumer(PipelineDocument pipelineDoc, Map<String, Object> additionalProperties) {
    return mapBuilder -> {
      Map<String, Object> data = Maps.newHashMap();
      pipelineDoc.getFields().forEach((k, v) -> {
        if (v.isEmpty()) return;
        else if (v.size() == 1) {
          Object value = v.get(0).getValue();
          if (value != null) data.put(k, value);
        } else {
          data.put(
              k,
              v.stream()
                  .map(PipelineField::getValue)
                  .filter(Objects::nonNull)
                  .collect(Collectors.toList())
          );
        }
      });

      mapBuilder.merge(data);
      // Extra properties are merged after the flattened field data.
      mapBuilder.merge(additionalProperties);
    };
  }

  private void handleStatusCandidate(FetchContext fetchContext) {
    // While the engine runs, each poll logs elapsed time when a start time is present, then
    // schedules the next poll. Once the engine has stopped, no candidate is emitted, which ends
    // the loop.
    if (engineRunning.get()) {
      // Only the first status candidate carries this metadata; candidates from
      // emitAsyncJobStatusCandidate carry none, so startedOn is null for them and the log is
      // skipped.
      Long startedOn = (Long) fetchContext.getFetchInput().getMetadata().get(STARTED_ON_EPOCH_MILLI);
      if (startedOn != null) {
        LOG.info("Still running. Elapsed millis: {}", Instant.now().toEpochMilli() - startedOn);
      }
      emitAsyncJobStatusCandidate(fetchContext);
    } else {
      if (fatalError.get() != null) {
        LOG.error("Received 'error' status for the exporter. Aborting job.");
        fetchContext
            .newError(LocalDateTime.now().toString())
            .metadata(m -> m.setString("fatal-error", ExceptionUtils.getStackTrace(fatalError.get())))
            .emit();
      } else {
        LOG.info("Received 'done' status for the engine. Job is finished.");
      }
    }
  }

  /**
   * Waits {@link #ASYNC_JOB_POLL_EVERY} milliseconds, then emits a transient candidate so that the
   * job status is polled again.
   *
   * @param fetchContext the context used to emit the status candidate
   */
  public static void emitAsyncJobStatusCandidate(FetchContext fetchContext) {
    try {
      LOG.debug("Waiting {} before we submit the async job status candidate.", ASYNC_JOB_POLL_EVERY);
      // The sleep runs on the calling fetch thread, so each poll holds that thread for the full
      // delay.
      Thread.sleep(ASYNC_JOB_POLL_EVERY);
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the candidate below is still emitted, just before the full
      // delay has passed.
      Thread.currentThread().interrupt();
    }
    fetchContext
        .newCandidate(LocalDateTime.now().toString())
        .withTransient(true)
        .emit();
  }
}
