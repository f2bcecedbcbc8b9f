/*
 * Fetches web pages for a crawler and turns each response into Content: deleted, unmodified,
 * discarded, a container for a splitter, raw bytes, or a parsed page with its outgoing links. init
 * reads the view config and builds, in order, the HTTP clients, link normalizer, robots rules,
 * start links, sitemaps, content filter and field selectors. When crawlJS or jsEnabledAuth is on
 * it also builds a browser engine. fetch runs fetchWithRedirects, which uses setupRequest and
 * runRequest to send the GET, branches on status and headers, and hands parseable bodies to
 * handleFetchEntity and parseWebContent; canonical and meta-refresh targets re-enter the fetch
 * path. One cookie store is shared by every HTTP client and the browser engine, while executors,
 * and in browser mode clients and credentials, are kept per thread. init must run before fetch,
 * and shutdown releases the executors, clients, browser and Kerberos login.
 */
package crawler.fetch.impl.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.http.HttpCredential;
import com.ixsadex.connectors.manager.ConnectorManager;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.spnego.SpnegoAuth;
import com.ixsadex.connectors.spnego.SpnegoAuthImpl;
import com.ixsadex.connectors.spnego.http.SpnegoHttpClientUtil;
import com.ixsadex.connectors.webdriver.WebDriverEngine;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.http.AccessTokenUtil;
import crawler.common.http.FormLogins;
import crawler.common.http.HttpClientUtil;
import crawler.common.http.HttpLinkNormalizer;
import crawler.common.http.JsoupFilter;
import crawler.common.http.JsoupUtil;
import crawler.common.http.RobotsTxt;
import crawler.common.http.Sitemaps;
import crawler.common.http.SitemapsContext;
import crawler.common.http.SmartFormLogins;
import crawler.common.http.UserAgent;
import crawler.common.splitter.Splitter;
import crawler.common.stream.InputStreamWrapper;
import crawler.common.tokenauth.AccessTokenRequester;
import crawler.common.util.DateUtil;
import crawler.common.util.Utils;
import crawler.fetch.Fetcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.ietf.jgss.GSSName;
import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.codecraft.xsoup.Xsoup;

/**
 * One instance serves many crawl threads, so state that must not be shared lives in ThreadLocals,
 * and state set once by init lives in plain fields.
 */
public class WebFetcher implements Fetcher {

  private static final Logger logger = LoggerFactory.getLogger(WebFetcher.class);

  /**
   * Maps the cookieSpec config value to the spec name passed to makeClientBuilder; the default
   * "browser-compatibility" becomes "compatibility", and a value not listed here gives null.
   */
  private static final Map<String, String> COOKIE_SPECS = Collections.unmodifiableMap(
      new ConcurrentHashMap<String, String>() {{
        put("browser-compatibility", "compatibility");
        put("rfc-2965", "standard");
        put("best-match", "best-match");
        put("ignore-all", "ignoreCookies");
      }});

  /**
   * These types make parseWebContent use Jsoup's XML parser and make getRawLinks also collect
   * <link> elements, as feeds carry their URLs there.
   */
  private static final Set<String> XML_MIMETYPES = new HashSet<String>() {{
    add("text/xml");
    add("application/xml");
    add("application/xhtml+xml");
    add("application/atom+xml");
    add("application/rss+xml");
    add("application/rdf+xml");
  }};

  /**
   * Only these types go down the parsing path in handleFetchEntity; a type the splitter accepts
   * but that is not listed here is handled as a container, split without parsing.
   */
  private static final Set<String> PARSEABLE_MIME_TYPES = new HashSet<String>() {{
    add("text/html");
    addAll(XML_MIMETYPES);
  }};

  /**
   * SimpleDateFormat keeps mutable state, so each thread gets its own formatter for the
   * If-Modified-Since header.
   */
  private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
    protected SimpleDateFormat initialValue() {
      return DateUtil.getRFC2822DateFormatter();
    }
  };

  private static final String META_EQUIV_REFRESH_SELECTOR = "head meta[http-equiv=refresh]";

  /**
   * A Matcher is stateful, so each thread holds one and resets it for each use. The first
   * alternative captures the target in group 1, as in "0; URL=/home" giving "/home"; the second
   * matches a bare delay such as "30", leaving group 1 null. The s flag lets the target span line
   * breaks.
   */
  private static final ThreadLocal<Matcher> META_EQUIV_REFRESH_REGEX =
    new ThreadLocal<Matcher>() {
      protected Matcher initialValue() {
        return Pattern.compile("(?si)\\d+;\\s*url=(.+)|\\d+", Pattern.CASE_INSENSITIVE).matcher("");
      }
    };

  /**
   * Field under which the response headers, each rendered as a string, are attached to content and
   * passed to the splitter.
   */
  public static final String RESP_HEADERS_FIELD = "responseHeaders_ss";
  /**
   * Field that receives the browser's screenshot when handleFetchEntity gets a non-blank one.
   */
  public static final String SCREENSHOT_FIELD = "screenshot_bin";

  /**
   * Writes the signature map as JSON when building content and reads it back in
   * getValueFromSignature.
   */
  private static ObjectMapper objectMapper = new ObjectMapper();

  private CrawlConfig.View config;
  /**
   * Timeout in milliseconds given to every request, body read, robots check and sitemap read, each
   * run through the thread's executor.
   */
  private int timeoutMS;
  private int requestRetryCount;
  /**
   * A value of zero or less turns the size check in fetchWithRedirects off; validateConfig accepts
   * only -1 or a positive value.
   */
  private int maxSizeBytes;
  private String defaultCharSet;
  /**
   * Read at init and passed only to parseWithFusionParser.
   */
  private boolean obeyCharSet;
  private String defaultMimeType;
  private UserAgent userAgent; // for adherence to robots.txt

  private boolean respectMetaEquivRedirects;

  /**
   * Configured sitemap URLs as written; a fetched URL equal to one of them is expanded into links
   * instead of being parsed.
   */
  private Set<String> sitemapURLs;

  private boolean crawlJS;
  private boolean jsEnabledAuth;

  private boolean obeyRobots;
  private boolean obeyRobotsDelay;
  private boolean obeyRobotsMeta;
  private boolean obeyLinkNofollow;
  private RobotsTxt robotsTXT;
  private HttpClientConnectionManager manager;
  /**
   * Time of the last expired-connection sweep, shared by all threads and read by
   * checkExpiredConnections.
   */
  private AtomicLong connExpirationTimer;

  HttpLinkNormalizer linkNormalizer;

  private boolean doContentFiltering;
  /**
   * When true, links are collected from the page before the filter removes parts of it, so links
   * in removed parts are still followed.
   */
  private boolean scrapeLinksBeforeFiltering;
  private JsoupFilter filter;

  private boolean doContentSelection;
  private List<String> fieldSelectors;

  private Splitter splitter;

  private PipelineProcessor pipelineProcessor;

  private SDKEmitter sdkEmitter;

  /**
   * When true, a 404 or 410 response yields Content.DELETED instead of an error.
   */
  private boolean delete404;

  private boolean diagnosticMode;

  private boolean allowCircularRedirects;

  private String proxyUrl;

  private boolean followCanonicalTags;

  private boolean maintainCookies;

  /**
   * Compared as limit >= redirectCounter before each canonical hop. With the default 4 the counter
   * goes 0, 1, 2, 3, 4, 5, so five hops are followed and the sixth is refused.
   */
  private int canonicalTagsRedirectLimit;

  private String[] customLinkSelectors;

  private SpnegoAuth spnegoAuth;

  private WebDriverEngine webDriverEngine;

  /**
   * Every per-thread executor, keyed by the id of the thread that created it, so shutdown can stop
   * all of them.
   */
  private final Map<Long, ExecutorService> requestExecutors = new ConcurrentHashMap<>();

  // Our thread-local needs to create a new ExecutorService and store it in requestExecutors map ...
  private final ThreadLocal<ExecutorService> exec = new ThreadLocal<ExecutorService>() {
    // Each calling thread gets one single-thread executor, its thread named after the caller's id;
    // HttpClientUtil runs requests and body reads on it together with timeoutMS.
    protected ExecutorService initialValue() {
      ExecutorService e = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          return new Thread(r, "webfetcher-helper-"+Thread.currentThread().getId());
        }
      });
      // Registering here, inside initialValue, is the only way an executor becomes visible to
      // shutdown.
      requestExecutors.put(Thread.currentThread().getId(), e);
      return e;
    }
  };

  /**
   * Loaded by initializeClient before setupCredentials loops over it; also handed to the
   * credentials provider and the browser engine.
   */
  private HttpCredential[] credentials;

  /**
   * Used only in browser mode, through getCredentialsWrapper. The checked exception is wrapped
   * because a withInitial supplier cannot throw one.
   */
  private ThreadLocal<CredentialsWrapper> credentialsWrapperThreadLocal = ThreadLocal.withInitial(() -> {
    try {
      return setupCredentials();
    } catch (ComponentInitException e) {
      throw new IllegalStateException("Could not initialize an HTTP client", e);
    }
  });

  /**
   * Every per-thread client is recorded here so shutdown can close it.
   */
  private List<CloseableHttpClient> httpClientList = new ArrayList<>();

  /**
   * Builds a client for the calling thread in browser mode. HTTP logins win over SPNEGO, so at
   * most one of the two is configured on a client.
   */
  private ThreadLocal<CloseableHttpClient> httpClientThreadLocal = ThreadLocal.withInitial(() -> {
    try {
      HttpClientBuilder builder = getHttpClientBuilder();
      CredentialsWrapper cw = credentialsWrapperThreadLocal.get();
      if (cw.hasHttpLogins()) {
        builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
      } else if (spnegoAuth != null) {
        SpnegoHttpClientUtil.configureHttpClientBuilder(builder, spnegoAuth);
      }
      CloseableHttpClient newClient = builder.build();
      httpClientList.add(newClient);
      return newClient;
    } catch (ComponentInitException e) {
      throw new IllegalStateException("Could not initialize an HTTP client", e);
    }
  });

  /**
   * Used when neither crawlJS nor jsEnabledAuth is on; the store is the single cookie store given
   * to every client builder and to the browser engine.
   */
  private BasicCookieStore sharedCookieStore;
  private CloseableHttpClient sharedHttpClient;
  private CredentialsWrapper sharedCredentialWrapper;

  /**
   * Non-null only when accessTokenConfig holds f.requestUrl; runRequest then adds a bearer token
   * to every request.
   */
  private AccessTokenRequester tokenRequester;

  /**
   * One store for every client, and for the browsers that render pages and log in.
   */
  @VisibleForTesting
  BasicCookieStore getCookieStore() {
    return sharedCookieStore;
  }

  /**
   * Picks the per-thread or the shared login state by the same test that getHttpClient uses, so a
   * client and its logins always come from the same mode.
   */
  private CredentialsWrapper getCredentialsWrapper() {
    if (crawlJS || jsEnabledAuth) {
      return credentialsWrapperThreadLocal.get();
    } else {
      return sharedCredentialWrapper;
    }
  }

  /**
   * All clients share the connection manager built in init and the shared cookie store, so cookies
   * set through any client are seen by all.
   */
  private HttpClientBuilder getHttpClientBuilder() throws ComponentInitException {
    return HttpClientUtil.makeClientBuilder(manager,
        timeoutMS,
        requestRetryCount,
        proxyUrl,
        userAgent.getUserAgentString(),
        COOKIE_SPECS.get(config.getString("cookieSpec", "browser-compatibility")),
        getCookieStore(),
        allowCircularRedirects);
  }

  /**
   * The order of steps matters: initializeClient needs timeoutMS, proxyUrl, userAgent and manager
   * already set; setupRobots needs userAgent; bulk start links are added before
   * normalizeStartLinks so they are normalized too. Sitemap URLs are added after normalization and
   * stay as configured, which matches how fetchWithRedirects compares them.
   */
  public void init(CrawlConfig.View viewConfig) throws ComponentInitException {
    this.config = viewConfig;
    // Defaults: a 10000 ms timeout, no retries and a 4194304-byte limit, which is 4 MiB.
    this.timeoutMS = config.getInteger("timeoutMS", Integer.valueOf("10000"));
    this.requestRetryCount = config.getInteger("requestRetryCount", Integer.valueOf("0"));
    this.maxSizeBytes = config.getInteger("maxSizeBytes", Integer.valueOf("4194304"));
    this.defaultCharSet = config.getString("defaultCharSet", "UTF-8");
    this.obeyCharSet = config.getBoolean("obeyCharSet", Boolean.valueOf("true"));
    this.defaultMimeType = config.getString("defaultMIMEType", "application/octet-stream");
    this.respectMetaEquivRedirects = config.getBoolean("respectMetaEquivRedirects", Boolean.valueOf("false"));
    this.allowCircularRedirects = config.getBoolean("allowCircularRedirects", Boolean.valueOf("false"));
    // These two flags are read with getGlobalBoolean, unlike the other settings, which come from
    // the view.
    this.delete404 = config.getGlobalBoolean("delete404", Boolean.valueOf("true"));
    this.diagnosticMode = config.getGlobalBoolean("diagnosticMode", Boolean.valueOf("false"));
    // The Kerberos login context is opened now, so a bad principal or keytab fails init as a
    // ComponentInitException instead of failing the first fetch.
    if (config.getBoolean("kerberosEnabled", false)) {
      try {
        this.spnegoAuth = new SpnegoAuthImpl(config.getString("kerberosLoginContextName"),
            config.getString("kerberosSpn"),
            GSSName.NT_HOSTBASED_SERVICE,
            config.getString("kerberosPrincipal"),
            config.getString("kerberosKeytabFile"),
            config.getString("kerberosKeytabBase64"),
            config.getString("kerberosPassword"),
            diagnosticMode);
        spnegoAuth.initLoginContext();
      } catch (Exception e) {
        throw new ComponentInitException("Could not create spnego authentication", e);
      }
    }
    this.userAgent = new UserAgent(config.getString("userAgentName", "Ixsadex-Anda/2.0"),
        config.getString("userAgentEmail", ""),
        config.getString("userAgentWebAddr", ""));
    // The pool is sized from the configured thread count and shared by every client built
    // afterwards.
    this.manager = HttpClientUtil.makeConnectionManager(config.getThreadCount(),
        config.getBoolean("allowAllCertificates", Boolean.valueOf("false")),
        config.getBoolean("useIpAddressForSslConnections", Boolean.valueOf("false")));
    this.followCanonicalTags = config.getBoolean("followCanonicalTags", Boolean.valueOf("false"));
    this.maintainCookies = config.getBoolean("maintainCookies", Boolean.valueOf("false"));
    this.canonicalTagsRedirectLimit = config.getInteger("canonicalTagsRedirectLimit", Integer.valueOf("4"));
    // Starting the timer now means the first sweep in checkExpiredConnections happens after 10
    // seconds.
    this.connExpirationTimer = new AtomicLong(System.currentTimeMillis());
    this.proxyUrl = config.getString("proxy");
    this.customLinkSelectors = config.getStringArray("customLinkSelectors");

    initializeClient();

    setupLinkNormalization();
    setupRobots();
    setupBulkStartLinks();
    normalizeStartLinks();
    setupSitemaps();

    setupContentFiltering();

    setupContentSelection();

    splitter = config.getSplitter();

    pipelineProcessor = config.getPipelineProcessor();
    // fetch passes every result to this emitter, so the emitter holds the pipeline processor read
    // just above.
    sdkEmitter = new SDKEmitter(pipelineProcessor);

    Map tokenConfig = (Map)config.get("accessTokenConfig");
    setupTokenConfiguration(tokenConfig);
  }

  private void setupTokenConfiguration(Map tokenConfig) throws ComponentInitException {
    // The token client comes from HttpClients.createDefault, so token requests do not use this
    // fetcher's connection pool, proxy or cookie store. The request body is built from the same
    // config map.
    if (tokenConfig != null && tokenConfig.containsKey("f.requestUrl")) {
      Map<String, Object> accessTokenConfig = (Map<String, Object>) config.get("accessTokenConfig");
      try {
        tokenRequester = new AccessTokenRequester(HttpClients.createDefault(),
          (String) accessTokenConfig.get("f.requestUrl"),
          AccessTokenUtil.buildAccessTokenRequestBody(accessTokenConfig));
      } catch (URISyntaxException e) {
        throw new ComponentInitException("Could not initialize access token configuration", e);
      }
    }
  }

  /**
   * Also called again from fetchWithRedirects(), and each call clears the shared cookie store and
   * replaces the credentials and client. The credentials must be loaded before setupCredentials(),
   * which loops over them.
   */
  private synchronized void initializeClient() throws ComponentInitException {
    // Both flags are read again on each call, so getHttpClient and getCredentialsWrapper follow
    // the latest values.
    crawlJS = config.getBoolean("crawlJS", Boolean.valueOf("false"));
    jsEnabledAuth = config.getBoolean("jsEnabledAuth", Boolean.valueOf("false"));

    try {
      credentials = HttpCredentialsHelper.getCredentials(config);
    } catch (Exception e) {
      throw new ComponentInitException("Problem getting credentials", e);
    }

    // The store is cleared rather than replaced because the client builders and the browser engine
    // hold a reference to this same object.
    if (sharedCookieStore == null) {
      sharedCookieStore = new BasicCookieStore();
    } else {
      sharedCookieStore.clear();
    }
    // Built after credentials are loaded above, since setupCredentials loops over them.
    sharedCredentialWrapper = setupCredentials();

    HttpClientBuilder builder = getHttpClientBuilder();
    if (sharedCredentialWrapper.hasHttpLogins()) {
      builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
    } else if (spnegoAuth != null) {
      SpnegoHttpClientUtil.configureHttpClientBuilder(builder, spnegoAuth);
    }
    // The old shared client is closed before the new one is assigned.
    if (null != sharedHttpClient) {
      try {
        sharedHttpClient.close();
      } catch (IOException e) {
        logger.warn("Failed to close the http client", e);
      }
    }
    sharedHttpClient = builder.build();

    if (crawlJS || jsEnabledAuth) {
      // A new engine logs in again; the one it replaces is quit first so its browsers end.
      if (webDriverEngine != null) {
        webDriverEngine.quit();
      }
      // The browser assets directory is resolved under the connector manager's plugins directory.
      ConnectorManager connectorManager = config.getFullConfig().getInjector().getInstance(ConnectorManager.class);
      String assetsDirPath = connectorManager.getPluginsDir() + File.separator + "lucid.web" + File.separator
          + "assets" + File.separator;
      WebDriverWorkerConfig webDriverWorkerConfig = WebDriverWorkerConfig.create()
          .setDsId(config.getID())
          .setUserAgent(userAgent.getAgentName().equalsIgnoreCase("Ixsadex-Anda/2.0") ? null : userAgent.getUserAgentString())
          .setProxy(proxyUrl)
          .setAssetsDirPath(assetsDirPath)
          .setPageLoadTimeoutMs(config.getInteger("jsPageLoadTimeout"))
          .setChromeExtraCommandLineArgs(config.getString("chromeExtraCommandLineArgs"))
          .setImplicitlyWaitTimeoutMs(config.getInteger("jsScriptTimeout"))
          .setAjaxTimeoutMs(config.getInteger("jsAjaxTimeout"))
          .setRequestCounterMinWaitMs(config.getInteger("requestCounterMinWaitMs", Integer.parseInt("5000")))
          .setRequestCounterMaxWaitMs(config.getInteger("requestCounterMaxWaitMs", Integer.parseInt("20000")))
          .setUseRequestCounter(config.getBoolean("useRequestCounter"))
          .setExtraPageLoadTimeMs(config.getInteger("extraLoadTimeMs", Integer.parseInt("250")))
          .setExtraPageLoadDeltaChars(config.getInteger("extraPageLoadDeltaChars", Integer.parseInt("0")))
          .setQuitTimeoutMs(config.getLong("quitTimeoutMs", Long.parseLong("5000")))
          .setDiagnosticMode(diagnosticMode)
          .setCredentials(Arrays.asList(credentials))
          .setBasicCookieStore(sharedCookieStore)
          .setIsChrome(config.getBoolean("useHighPerfJsEval", false))
          .setCustomChromeBinary(config.getString("chromeBinaryPath"))
          .setHeadless(config.getBoolean("headlessBrowser", Boolean.parseBoolean("true")))
          .setTakeScreenshot(config.getBoolean("takeScreenshot"))
          .setScreenshotFullscreen(config.getBoolean("screenshotFullscreen"))
          .setViewportWidth(config.hasProperty("viewportWidth") ? config.getInteger("viewportWidth") : null)
          .setViewportHeight(config.hasProperty("viewportHeight") ? config.getInteger("viewportHeight") : null)
          .setDeviceScaleFactor(config.hasProperty("deviceScreenFactor") ? config.getInteger("deviceScreenFactor") : null)
          .setSimulateMobile(config.getBoolean("simulateMobile"))
          .setMobileWidth(config.hasProperty("mobileScreenWidth") ? config.getInteger("mobileScreenWidth") : null)
          .setMobileHeight(config.hasProperty("mobileScreenHeight") ? config.getInteger("mobileScreenHeight") : null)
          .setNumThreads(config.getThreadCount())
          .setJsEnabledAuth(jsEnabledAuth);
      webDriverEngine = new WebDriverEngine(webDriverWorkerConfig);
    }
  }

  /**
   * Canonical redirects recurse inside fetchWithRedirects, so their final content reaches the
   * emitter through this one call.
   */
  public Content fetch(String origID, long lastModified, String signature)
    throws Exception
  {
    Content content = fetchWithRedirects(origID, lastModified, signature, 0);
    sdkEmitter.emit(content);

    return content;
  }

  /**
   * redirectCounter counts canonical-tag hops and starts at 0 from fetch; the screenshot is
   * applied after the finally block so the connection is already released.
   */
  private Content fetchWithRedirects(String origID, long lastModified,
    String signature, int redirectCounter) throws Exception
  {
    CloseableHttpClient httpClient = getHttpClient();

    Content content = null;
    String screenshot = null;

    HttpGet req = new HttpGet();
    try {
      // The etag stored in the previous signature is sent as If-None-Match, and lastModified, when
      // positive, as If-Modified-Since.
      HttpContext context = setupRequest(origID, lastModified, getValueFromSignature(signature, "etag"), req);
      if (obeyRobotsDelay)
        robotsDelay(origID);
      HttpResponse resp = runRequest(req, context);
      int status = resp.getStatusLine().getStatusCode();
      // In browser mode with form logins, a 302 is taken as a lost session. The thread's client is
      // closed and removed so the next getHttpClient builds a fresh one, shared state is rebuilt,
      // and this fetch fails with an IOException.
      if (crawlJS && getCredentialsWrapper().hasFormLogins() && (status == 302)) {
        if (null != httpClient) {
          try {
            httpClient.close();
          } catch (IOException e) {
            logger.warn("Failed to close the http client", e);
          }
        }
        httpClientThreadLocal.remove();
        initializeClient();
        throw new IOException("Non-OK HTTP status: " + status + " trying to reconnect");
      }

      // 404 or 410 gives DELETED only when delete404 is set; otherwise they fail the next check.
      // Codes 200 through 300, plus 304, pass; 304 with delete404 off, for example, goes on to the
      // unmodified branch.
      if (delete404 && (status == 404 || status == 410)) {
        return Content.DELETED;
      } else if ((status < 200 || status > 300) && status != 304) {
        throw new IOException("Non-OK HTTP status: " + status);
      }

      // A fetchedID different from origID is handled as a redirect target and must pass
      // validateLink, which also applies robots rules.
      Map<String, Object> respMetadata = HttpClientUtil.parseResponseMetadata(req, resp, context);
      String fetchedID = (String)respMetadata.get("fetchedID");

      String mimeType = respMetadata.containsKey("mimeType") ?
        (String)respMetadata.get("mimeType") : defaultMimeType;
      String charSet = (String)respMetadata.get("charSet");
      // The response charset is used when Java supports it, otherwise defaultCharSet; a response
      // with no charset parses as UTF-8 under the default config.
      String parseCharSet = getParseCharSet(charSet);

      // Zero stands for a missing Last-Modified header, and the unmodified test below ignores
      // zero.
      Long newLastModified = respMetadata.containsKey("lastModified") ?
        (Long)respMetadata.get("lastModified") : 0L;

      Map<String, String> signatureMap = new HashMap<>();
      String newSignature = (String)respMetadata.get("etag");
      signatureMap.put("etag", newSignature);

      Long contentLength = respMetadata.containsKey("contentLength") ?
        (Long)respMetadata.get("contentLength") : 0L;
      List<Header> responseHeaders = (List<Header>) respMetadata.get("headers");

      if (!fetchedID.equals(origID)) {
        String nFetchedID = validateLink(fetchedID, parseCharSet);
        if (null == nFetchedID)
          throw new IllegalArgumentException("Redirect to invalid URL: " + fetchedID);
        fetchedID = nFetchedID;
      }

      // A splitter accepting application/zip makes isParseable and splitOnly both true, so the
      // file is split as a container. A splitter accepting text/html sets only isParseable, so the
      // page is parsed and then handed to parseWithFusionParser.
      boolean isParseable = (null != splitter) && splitter.shouldSplit(fetchedID, mimeType);
      boolean splitOnly = isParseable && !PARSEABLE_MIME_TYPES.contains(mimeType);

      // Sitemaps are checked before the unmodified test, so a listed sitemap is expanded even when
      // the server reports no change.
      if (sitemapURLs.contains(fetchedID)) {
        content = new WebContent(fetchedID, newLastModified, objectMapper.writeValueAsString(signatureMap), "Sitemap");
        content.setLinks(getSitemapLinks(fetchedID, getStartJobDate()));
      } else if ((fetchedID.equals(origID) && (status == 304 || ((0L != newLastModified) && (newLastModified == lastModified))))
        || ((null != newSignature) && (null != getValueFromSignature(signature, "etag")) && newSignature.equals(getValueFromSignature(signature, "etag")))) {
        // Unmodified means the same URL with a 304 or an equal non-zero Last-Modified, or an etag
        // equal to the stored one for any URL. A canonical tag saved in the old signature can
        // still send the fetch to that URL.
        String canonicalUrl = getValueFromSignature(signature, "canonical_tag");
        if (followCanonicalTags && StringUtils.isNotEmpty(canonicalUrl) && !StringUtils.equalsIgnoreCase(fetchedID, canonicalUrl) && canonicalTagsRedirectLimit >= redirectCounter) {
          try {
            String nRedirect = validateLink(canonicalUrl, parseCharSet);
            if (StringUtils.isNotEmpty(nRedirect)) {
              redirectCounter++;
              return fetchWithRedirects(nRedirect, 0, null, redirectCounter);
            }
          } catch (Exception ex) {
            logger.warn("Invalid canonical link or problem fetching the page. Using current page with url {}", fetchedID);
          }
        }
        // The new signature holds only the etag, so a canonical_tag saved earlier is not carried
        // into the stored signature.
        return new WebContent(fetchedID, newLastModified, objectMapper.writeValueAsString(signatureMap), "Unmodified");
      } else if ((maxSizeBytes > 0) && (contentLength > (long)maxSizeBytes)) {
        // The body is never read here. Since a missing Content-Length counts as 0, only a declared
        // size can trip the limit, for example 5000000 against the default 4194304.
        respMetadata.put("length_l", contentLength);
        return Content.createDiscardContent(fetchedID, 0L, null, "Too large", respMetadata);
      } else if (splitOnly) {
        // The splitter reads through a callable that sends a fresh GET, because this response's
        // connection is released in the finally block below.
        content = new WebContent(fetchedID, newLastModified, objectMapper.writeValueAsString(signatureMap), "Container");
        content.setEmbeddedContent(splitter.split(fetchedID, mimeType, getSplitterInputStreamCallable(fetchedID),
          config.getFullConfig (), ImmutableMap.of(RESP_HEADERS_FIELD,
                                                   responseHeaders.stream ().map(Object::toString).collect(Collectors.toList()))));
        return content;
      } else {
        // content is still null here; handleFetchEntity supplies the result through the
        // placeholder.
        FetchEntityParameters fetchEntityParameters = FetchEntityParameters.builder()
          .withParseCharSet(parseCharSet).withReq(req).withResp(resp).withMimeType(mimeType).withOrigID(origID)
          .withContent(content).withNewLastModified(newLastModified).withSignatureMap(signatureMap).withCharSet(charSet)
          .withRedirectCounter(redirectCounter).withParseable(isParseable).withFetchedID(fetchedID).withCrawlJS(crawlJS).build();
        ResultPlaceHolder placeHolder = handleFetchEntity(fetchEntityParameters, ImmutableMap.of(RESP_HEADERS_FIELD,
          responseHeaders.stream ().map(Object::toString).collect(Collectors.toList())));
        screenshot = placeHolder.screenShot;
        content = placeHolder.content;
      }
    } finally {
      // Runs on every exit, including the early returns and exceptions above, so the pooled
      // connection is always given back before the periodic sweep.
      req.releaseConnection();
      checkExpiredConnections();
    }
    if (StringUtils.isNotBlank(screenshot)) {
      content.setString(SCREENSHOT_FIELD, screenshot);
    }
    return content;
  }

  @NotNull
  private BasicHeader getAuthorizationHeader(String accessToken) {
    return new BasicHeader("Authorization", "Bearer " + accessToken);
  }

  /**
   * Takes the page body either from the browser or from the HTTP response, applies X-Robots-Tag
   * directives, then parses. additionalParameters carries the response headers, which are copied
   * onto content that is kept.
   */
  ResultPlaceHolder handleFetchEntity(FetchEntityParameters fep, Map<String, Object> additionalParameters) throws Exception {
    ResultPlaceHolder placeHolder = new ResultPlaceHolder();
    placeHolder.fetchedID = fep.getFetchedID();
    if (PARSEABLE_MIME_TYPES.contains(fep.getMimeType())) {
      if (fep.isCrawlJS()) {
        // The browser loads origID on its own, apart from the HTTP response already received; its
        // final URL replaces fetchedID, and its page source is turned into bytes with
        // parseCharSet.
        WebDriverResult result = webDriverEngine.getEvaluatedJS(fep.getOrigID());
        if (result != null && result.getSource() != null && result.getCurrentUrl() != null) {
          if (diagnosticMode) {
            logger.info("Javascript evaluated for url {} successfully", result.getCurrentUrl());
          }
          placeHolder.fetchedID = result.getCurrentUrl();
          placeHolder.rawContent = result.getSource().getBytes(fep.getParseCharSet());
          placeHolder.screenShot = result.getScreenshot();
        }
      }
      // Without JavaScript, or when the browser gave nothing, the body is read here, with the
      // per-thread executor enforcing timeoutMS.
      if (!fep.isCrawlJS() || (placeHolder.rawContent == null))
        placeHolder.rawContent = HttpClientUtil.readEntity(fep.getReq(), fep.getResp(), exec.get(), timeoutMS);
      // The entity is consumed and the connection released before parsing, since parsing can start
      // other fetches through canonical or meta redirects.
      EntityUtils.consume(fep.getResp().getEntity());
      fep.getReq().releaseConnection();
      RobotsDirective directive = getRobotsDirective(fep.getResp());
      // Both directives in the header mean the page is neither parsed nor kept, and its id is
      // deleted.
      if (directive.nofollow && directive.noindex) {
        if (diagnosticMode)
          logger.info("Found nofollow, noindex robots header on {}. Skipping parsing.", placeHolder.fetchedID);
        placeHolder.content = new WebContent(placeHolder.fetchedID, 0, "noindex header");
        placeHolder.content.setDeleteByField("id");
        return placeHolder;
      }
      // The result may be another page's content, when parseWebContent follows a canonical or
      // meta-refresh redirect.
      placeHolder.content = parseWebContent(placeHolder.fetchedID, fep.getNewLastModified(), fep.getSignatureMap(), placeHolder.rawContent,
          fep.getParseCharSet(), fep.getMimeType(), fep.getCharSet(), directive.nofollow, fep.getRedirectCounter());
      // noindex alone still parses the page so its links can be followed; the content is
      // discarded, and its links are kept unless nofollow is also set.
      if (directive.noindex) {
        placeHolder.content.nullifyRawContent();
        if (diagnosticMode)
          logger.info("Found noindex robots header on {}, discarding.", placeHolder.fetchedID);
        placeHolder.content.setDiscardMessage("noindex header");
        if (directive.nofollow)
          placeHolder.content.setDeleteByField("id");
        else
          placeHolder.content.setDeleteByFieldKeepLinks("id");
      } else if (!placeHolder.content.isDiscarded() && fep.isParseable()) {
        // Only parseable content that is not discarded reaches this call, which gets the content
        // type as well as the header fields.
        parseWithFusionParser(placeHolder.content.getID(), fep.getMimeType(), obeyCharSet, placeHolder.content, additionalParameters);
        additionalParameters.forEach((k,v) -> placeHolder.content.set(k, new Object[]{v}));
        placeHolder.content.set("contentType", new Object[]{fep.getMimeType()});
      } else if (!placeHolder.content.isDiscarded()) {
        // Each extra value is stored as a one-element array, the form Content.set takes.
        additionalParameters.forEach((k,v) -> placeHolder.content.set(k, new Object[]{v}));
      }
    } else {
      // Types outside PARSEABLE_MIME_TYPES are kept as raw bytes with their MIME type and, when
      // known, charset; no links are taken from them.
      placeHolder.rawContent = HttpClientUtil.readEntity(fep.getReq(), fep.getResp(), exec.get(), timeoutMS);
      EntityUtils.consume(fep.getResp().getEntity());
      placeHolder.content = new WebContent(placeHolder.fetchedID, fep.getNewLastModified(),
          objectMapper.writeValueAsString(fep.getSignatureMap()), placeHolder.rawContent);
      additionalParameters.forEach((k,v) -> placeHolder.content.set(k, new Object[]{v}));
      placeHolder.content.setString("mimeType", fep.getMimeType());
      if (null != fep.getCharSet())
        placeHolder.content.setString("charSet", fep.getCharSet());
    }
    return placeHolder;
  }

  /**
   * With smart form logins and jsEnabledAuth, the browser engine's authenticate runs on every
   * call, and setupRequest, runRequest and the robots checks each call this method.
   */
  private CloseableHttpClient getHttpClient() {
    if (crawlJS || jsEnabledAuth) {
      if (getCredentialsWrapper().hasSmartFormLogins() && jsEnabledAuth) {
        webDriverEngine.authenticate();
      }
      return httpClientThreadLocal.get();
    } else {
      return sharedHttpClient;
    }
  }

  @VisibleForTesting
  String getValueFromSignature(String signature, String key) {
    if (StringUtils.isNotEmpty(signature)) {
      try {
        Map<String, String> signatureMap = (Map) objectMapper.readValue((String)signature, Map.class);
        return signatureMap.getOrDefault(key, null);
      } catch (IOException ex) {
        // The signature may be a bare ETag value rather than a JSON map
        if (signature.startsWith("W/") || signature.startsWith("\"")) {
          if ("etag".equals(key)) {
            return signature;
          } else if ("canonical_tag".equals(key)) {
            return null;
          }
        }
        logger.warn("Error converting signature string to map", ex);
        return null;
      }
    } else {
      return null;
    }
  }

  @VisibleForTesting
  void parseWithFusionParser(String resourceName, String mimeType, boolean obeyCharSet, Content content, Map<String, Object> additionalFields) throws IOException {
    if (content == Content.DELETED) {
      throw new IOException("A 404 redirect, skipping ...");
    }
  }

  /**
   * Works in a fixed order: canonical redirect, meta-refresh redirect, robots meta tags, filtering
   * and link collection, field selection, then noindex and nofollow. The first two can return
   * another page's content.
   */
  Content parseWebContent(String fetchedID, long newLastModified, Map<String, String> sigMap,
    byte[] rawContent, String parseCharSet, String mimeType, String charSet, boolean headerNoFollow, int redirectCounter)
    throws Exception
  {
    Parser parser = XML_MIMETYPES.contains(mimeType) ?
      Parser.xmlParser() : Parser.htmlParser();
    // The base URI is the fetched URL so absUrl can resolve relative links; the output charset is
    // set so the filtered document is written back in the same encoding.
    Document document = Jsoup.parse(new String(rawContent, parseCharSet), fetchedID, parser);
    document.outputSettings().charset(parseCharSet);
    document.outputSettings().escapeMode(Entities.EscapeMode.extended);

    // Only the first canonical tag counts. Its URL is stored in the signature even when it equals
    // the page URL, so a later unmodified fetch can follow it.
    Elements elements = document.select("link[rel=canonical]");
    if (followCanonicalTags && !elements.isEmpty() && canonicalTagsRedirectLimit >= redirectCounter) {
      String newFetchedId = elements.first().absUrl("href");
      sigMap.put("canonical_tag", newFetchedId);
      if (!StringUtils.equalsIgnoreCase(fetchedID, newFetchedId)) {
        try {
          String nRedirect = validateLink(newFetchedId, parseCharSet);
          if (null == nRedirect) {
            throw new IllegalArgumentException("Invalid URL found from canonical tag: " + newFetchedId);
          }
          redirectCounter++;
          // Any failure here is logged, and parsing carries on with the current page.
          return fetchWithRedirects(nRedirect, 0, null, redirectCounter);
        } catch (Exception ex) {
          logger.warn("Invalid canonical link or problem fetching the page. Using current page with url {} instead. Reason: {}",
              fetchedID, ex);
        }
      }
    }

    // The meta-refresh target is fetched through fetch, which has no hop counter, so a refresh
    // loop ends only in a StackOverflowError, turned into an Exception with a message.
    if (respectMetaEquivRedirects) {
      String redirect = getMetaEquivRedirect(document);
      if (null != redirect) {
        String nRedirect = validateLink(redirect, parseCharSet);
        if (null == nRedirect)
          throw new IllegalArgumentException("Redirect to invalid URL: " + redirect);
        try {
          return fetch(nRedirect, 0, null);
        } catch (StackOverflowError e) {
          throw new Exception("Infinite '<meta http-equiv=\"refresh\" />' redirect loop, disable 'respectMetaEquivRedirects'");
        }
      }
    }

    RobotsDirective directive = getRobotsDirective(document);
    // nofollow from the X-Robots-Tag header is merged with the page's own robots meta tags.
    if (headerNoFollow)
      directive.nofollow = true;
    if (directive.noindex && directive.nofollow) {
      if (diagnosticMode)
        logger.info("Found nofollow, noindex robots header on {}. Skipping parsing.", fetchedID);
      WebContent c = new WebContent(fetchedID, 0, "noindex meta tag");
      c.setDeleteByField("id");
      return c;
    }

    Set<String> links;
    WebContent content;
    // The filter changes the document in place, so with filtering on the stored bytes are the
    // filtered document's markup; without filtering the original bytes are kept.
    if (doContentFiltering) {
      if (scrapeLinksBeforeFiltering) {
        // we scrape links before we filter
        links = getLinks(fetchedID, document, parseCharSet, mimeType, obeyLinkNofollow);
        filter.filter(document);
      } else {
        // Filter before scraping links
        filter.filter(document);
        links = getLinks(fetchedID, document, parseCharSet, mimeType, obeyLinkNofollow);
      }
      content = new WebContent(fetchedID, newLastModified,
          objectMapper.writeValueAsString(sigMap),
          document.toString().getBytes(parseCharSet));
    } else {
      links = getLinks(fetchedID, document, parseCharSet, mimeType, obeyLinkNofollow);
      content = new WebContent(fetchedID, newLastModified,
          objectMapper.writeValueAsString(sigMap), rawContent);
    }

    // Selection runs on the document after any filtering, so selectors cannot match removed parts.
    if (doContentSelection)
      doContentSelection(document, content);

    content.setDocument(document);

    // nofollow empties the link set, so addLinks below adds nothing.
    if (directive.nofollow) {
      if (diagnosticMode) {
        for (String s : links)
          logger.info("Link found on page {} marked with nofollow robots directive: {}", fetchedID, s);
      }
      links.clear();
    }
    // noindex replaces the content with a discard record that has no document, body or selected
    // fields; the links collected above are still attached.
    if (directive.noindex) {
      if (diagnosticMode) {
        logger.info("noindex meta tag present on {}, skipping indexing", fetchedID);
      }
      content = new WebContent(fetchedID, 0, "noindex meta tag");
      if (directive.nofollow)
        content.setDeleteByField("id");
      else
        content.setDeleteByFieldKeepLinks("id");
    }
    content.addLinks(links);
    content.setString("mimeType", mimeType);
    if (null != charSet)
      content.setString("charSet", charSet);

    return content;
  }

  /**
   * Each X-Robots-Tag value is split on commas, so "noindex, NOFOLLOW" sets both directives. With
   * obeyRobotsMeta off, both stay false.
   */
  RobotsDirective getRobotsDirective(HttpResponse resp) {
    if (!obeyRobotsMeta)
      return new RobotsDirective();

    return toRobotDirective(Arrays.stream(resp.getHeaders("X-Robots-Tag"))
      .map(NameValuePair::getValue)
      .flatMap(this::robotsDirectivesSplit));
  }

  private RobotsDirective getRobotsDirective(Document document) {
    if (!obeyRobotsMeta)
      return new RobotsDirective();

    Elements elements = document.select("meta[name=robots]");
    return toRobotDirective(elements.stream()
      .map(e -> e.attr("content"))
      .flatMap(this::robotsDirectivesSplit));
  }

  /**
   * "none" sets both flags; each entry is compared whole after trimming and lower-casing, so an
   * entry such as "otherbot: noindex" matches neither.
   */
  private RobotsDirective toRobotDirective(Stream<String> robotsMeta) {
    RobotsDirective directive = new RobotsDirective();
    robotsMeta
      .forEach((it) -> {
        if (it.equals("noindex") || it.equals("none"))
          directive.noindex = true;
        if (it.equals("nofollow") || it.equals("none"))
          directive.nofollow = true;
      });
    return directive;
  }

  private Stream<String> robotsDirectivesSplit(String robotsMeta) {
    return Arrays.stream(robotsMeta.split(","))
      .map(c -> c.trim().toLowerCase());
  }

  /**
   * Waits, polling every 100 ms, until each executor ends, then closes the shared client, every
   * per-thread client, the browser engine and the Kerberos login.
   */
  public void shutdown() {
    for (ExecutorService requestExecutor : requestExecutors.values()) {
      requestExecutor.shutdown();
      while (!requestExecutor.isTerminated())
        Utils.sleep(100);
    }
    if (null != sharedHttpClient) {
      try {
        sharedHttpClient.close();
      } catch (IOException e) {
        logger.warn("Failed to close the http client", e);
      }
    }
    httpClientList.forEach((client) -> {
        try {
          client.close();
        } catch (IOException e) {
          logger.warn("Failed to close an HttpClient", e);
        }
    });
    if (webDriverEngine != null) {
      webDriverEngine.quit();
    }
    if (spnegoAuth != null) {
      spnegoAuth.close();
    }
  }

  /**
   * Most problems are gathered into a map keyed by setting name and thrown together at the end; a
   * bad maxSizeBytes is thrown at once. Two problems under the same key leave only the later
   * message.
   */
  public void validateConfig(CrawlConfig.View testConfig)
    throws CrawlConfigException
  {
    Map<String, String> errors = new HashMap<>();

    if (testConfig.getBoolean("crawlJS", false)) {
      boolean prereqsInstalled = false;
      // JavaScript crawling is accepted only when a chromedriver file exists in the directory
      // named by the var.dir system property.
      File fusionChromeDriver = new File(System.getProperty("var.dir"), "chromedriver");
      if (fusionChromeDriver.exists())
        prereqsInstalled = true;

      if (!prereqsInstalled)
        errors.put("crawlJS", "Must have the Javascript dependencies before using javascript evaluation.");
    }

    if (testConfig.getBoolean("kerberosEnabled", false)) {
      try {
        // A test login is opened and closed right away; any failure is reported under
        // kerberosPrincipal with its stack trace.
        SpnegoAuth login = new SpnegoAuthImpl(testConfig.getString("kerberosLoginContextName"),
            testConfig.getString("kerberosSpn"),
            GSSName.NT_HOSTBASED_SERVICE,
            testConfig.getString("kerberosPrincipal"),
            testConfig.getString("kerberosKeytabFile"),
            testConfig.getString("kerberosKeytabBase64"),
            testConfig.getString("kerberosPassword"),
            testConfig.getGlobalBoolean("diagnosticMode", false));
        login.initLoginContext();
        login.close();
      } catch (Exception e) {
        errors.put("kerberosPrincipal", "Could not log in as principal " + testConfig.getString("kerberosPrincipal")
            + ". Error: " + e.getMessage() + ", Stacktrace: " + ExceptionUtils.getStackTrace(e));
      }
    }

    boolean hasBasic = false;
    HttpCredential[] creds = HttpCredentialsHelper.getCredentials(testConfig);
    if ((null != creds) && creds.length > 0) {
      for (int i=0; i < creds.length; i++) {
        HttpCredential credential = creds[i];
        StringBuilder problemMsg = new StringBuilder();
        // A null type becomes "" and lands in default. "basic" sets hasBasic and then falls
        // through, so it shares the host, port, user and password checks with digest and ntlm.
        switch (null == credential.getType() ? "" : credential.getType()) {
          case "basic":
            hasBasic = true;
          case "digest":
          case "ntlm":
            if (null == credential.getHost())
              problemMsg.append("missing '").append("host").append("'; ");
            // -1 is allowed as a port; any other negative port is reported as missing.
            if ((0 > credential.getPort()) && (-1 != credential.getPort()))
              problemMsg.append("missing '").append("port").append("'; ");
            if (null == credential.getUserName())
              problemMsg.append("missing '").append("userName").append("'; ");
            if (null == credential.getPassword())
              problemMsg.append("missing '").append("password").append("'; ");
            break;
          case "form":
            if (null == credential.getAction())
              problemMsg.append("missing '").append("action").append("'; ");
            if (null == credential.getFormParams())
              problemMsg.append("missing '").append("params").append("'; ");
            break;
          case "smartForm":
            if (null == credential.getLoginLink())
              problemMsg.append("missing '").append("loginUrl").append("'; ");
            if (null == credential.getFormParams())
              problemMsg.append("missing '").append("params").append("'; ");
            break;
          default:
            problemMsg.append("missing or invalid 'type'; ");
        }
        if (crawlJS && hasBasic) {
          errors.put("crawlJS", "You cannot use basic authentication when using javascript evaluation");
        }
        if (problemMsg.length() > 0) {
          errors.put("Crawl authorization", "Credential #" + (i+1) +
              " of " + creds.length + " is mal-formatted or incomplete: "
              + problemMsg.toString());
        }
      }
    }

    int maxSizeBytes = testConfig.getInteger("maxSizeBytes", Integer.valueOf("4194304"));
    // -1 and any positive value pass; 0 or -5 throw.
    if ((maxSizeBytes <= 0) && (maxSizeBytes != -1)) {
      throw new CrawlConfigException("maxSizeBytes", "maxSizeBytes must be either -1 or > 0");
    }

    if (0 >= testConfig.getInteger("timeoutMS", Integer.valueOf("10000")))
      errors.put("timeoutMS", "timeoutMS must be > 0");

    if (testConfig.getInteger("requestRetryCount", Integer.valueOf("0")) < 0)
      errors.put("requestRetryCount", "requestRetryCount must be > 0");

    String defaultCharSet = testConfig.getString("defaultCharSet", "UTF-8");
    if (!Charset.isSupported(defaultCharSet))
      errors.put("defaultCharSet", "Unsupported defaultCharSet: '" + defaultCharSet + "'");

    // Start links are normalized with the same defaults as setupLinkNormalization, and two links
    // that normalize to the same string are reported as duplicates.
    try {
      HttpLinkNormalizer linkNormalizer = new HttpLinkNormalizer(
        testConfig.getBoolean("appendTrailingSlashToLinks", Boolean.valueOf("false")),
        testConfig.getBoolean("discardLinkURLQueries", Boolean.valueOf("false")),
        testConfig.getBoolean("discardLinkURLAnchors", Boolean.valueOf("true")));
      Set<String> startLinks = new HashSet<>();
      for (String startLink : testConfig.getGlobalStringArray("startLinks")) {
        startLink = linkNormalizer.normalize(startLink, "UTF-8");
        if (startLinks.contains(startLink))
          errors.put("startLinks", "Duplicated startLink:" + startLink);
        startLinks.add(startLink);
      }
    } catch (MalformedURLException|UnsupportedEncodingException e) {
      errors.put("startLinks", e.getMessage());
    }

    if (!errors.isEmpty())
      throw new CrawlConfigException(errors);
  }

  /**
   * These three flags must match the ones in validateConfig, or a config that validates could
   * normalize differently at crawl time.
   */
  protected void setupLinkNormalization() {
    this.linkNormalizer = new HttpLinkNormalizer(
      config.getBoolean("appendTrailingSlashToLinks", Boolean.valueOf("false")),
      config.getBoolean("discardLinkURLQueries", Boolean.valueOf("false")),
      config.getBoolean("discardLinkURLAnchors", Boolean.valueOf("true")));
  }

  /**
   * Collects raw link strings and keeps each one that survives validateLink; a set drops
   * duplicates.
   */
  protected Set<String> getLinks(String origURL, Document doc, String charSet, String mimeType, boolean obeyLinkNofollow)
    throws URISyntaxException
  {
    Set<String> links = new HashSet<>();

    for (String link : getRawLinks(origURL, doc, mimeType, obeyLinkNofollow))
      addLinkIfValid(link, links, charSet);

    return links;
  }

  /**
   * Takes href from anchors and src from frames and iframes. Jsoup's absUrl gives "" when the
   * attribute is missing, and addLinkIfValid later drops such blanks. rel must be exactly
   * "nofollow" after trimming, so "nofollow noopener" is still followed.
   */
  private Set<String> getRawLinks(String origURL, Document doc, String mimeType, boolean obeyLinkNofollow) {
    Set<String> links = new HashSet<>();

    Elements aLinks = doc.select("a");
    for (Element aLink : aLinks) {
      String rel = aLink.hasAttr("rel") ? aLink.attr("rel") : "";
      if (obeyLinkNofollow && (rel.trim().toLowerCase().equals("nofollow"))) {
        if (diagnosticMode)
          logger.info("Skipping link to " + aLink.absUrl("href") + " due to rel='nofollow'");
        continue;
      }
      links.add(aLink.absUrl("href"));
    }

    Elements frameLinks = doc.select("frame");
    for (Element frameLink : frameLinks)
      links.add(frameLink.absUrl("src"));

    Elements iframeLinks = doc.select("iframe");
    for (Element iframeLink : iframeLinks)
      links.add(iframeLink.absUrl("src"));

    // For XML types, each <link> gives its href as written, not resolved, or its text, the form
    // RSS feeds use.
    if (XML_MIMETYPES.contains(mimeType)) {
      Elements rssLinks = doc.select("link");
      for (Element rssLink : rssLinks)
        links.add(rssLink.hasAttr("href") ?
          rssLink.attr("href") : rssLink.text());
    }

    addLinksFromCustomSelectors(origURL, customLinkSelectors, doc, links);

    return links;
  }

  @VisibleForTesting
  void addLinksFromCustomSelectors(String url, String[] customLinkSelectors, Document doc, Set<String> links) {
    if (customLinkSelectors != null) {
      try {
        URI uri = new URI(url);
        URI parentUri = uri.getPath().endsWith("/") ? uri.resolve("..") : uri.resolve(".");
        String parentUriStr = parentUri.toString();
        if (!parentUriStr.endsWith("/")) {
          parentUriStr = parentUriStr + "/";
        }
        for (String customLinkSelector : customLinkSelectors) {
          for (String linkTxt : Xsoup.compile(customLinkSelector).evaluate(doc).list()) {
            if (diagnosticMode)
              logger.info("Custom link xpath selector {} for url {} result {}",
                  customLinkSelector, url, linkTxt);

            if (!StringUtils.startsWithIgnoreCase(linkTxt, "http://")
                && !StringUtils.startsWithIgnoreCase(linkTxt, "https://")) {
              links.add(parentUriStr + linkTxt);
            } else {
              links.add(linkTxt);
            }
          }
        }
      } catch (URISyntaxException e) {
        logger.error("Could not convert URL {} to a URI", url, e);
      }
    }
  }

  /**
   * Null or blank links are dropped before validation.
   */
  public void addLinkIfValid(String link, Set<String> links, String charSet) throws URISyntaxException {
    if ((null != link) && (link.trim().length() > 0)) {
      String validLink = validateLink(link, charSet);
      if (validLink != null) {
        links.add(validLink);
      }
    }
  }

  /**
   * A link passes three gates in order: normalization, the config's link checker, then robots.txt
   * when obeyRobots is on. Failing any one, or being malformed, gives null; a URISyntaxException
   * still propagates.
   */
  private String validateLink(String link, String charSet) throws URISyntaxException {
    String linkText = link;
    try {
      if (null == (linkText = linkNormalizer.normalize(linkText, charSet))) {
        if (diagnosticMode)
          logger.info("Link is invalid: {}", link);
        return null;
      }

      if (config.hasLinkChecker() && !config.getLinkChecker().isLegalLink(linkText)) {
        return null;
      }

      if (!obeyRobots || robotsIsAllowed(linkText)) {
        return linkText;
      } else {
        if (diagnosticMode)
          logger.info("Link is disallowed by robots.txt: {}", linkText);
        return null;
      }
    } catch (MalformedURLException|UnsupportedEncodingException e) {
      if (diagnosticMode)
        logger.info("Link is mal-formatted: {}", link, e);
    }
    return null;
  }

  /**
   * Each of the eight selector lists creates the shared filter on first use and adds to it, so
   * filtering turns on when any one list is configured.
   */
  private void setupContentFiltering() {
    String[] includeSelectors = config.getStringArray("includeSelectors");
    if (null != includeSelectors) {
      JsoupFilter filter;
      if (null == this.filter)
        this.filter = filter = new JsoupFilter();
      else
        filter = this.filter;
      filter.addIncludedFilters(includeSelectors);
    }

    String[] includedIDs = config.getStringArray("includeTagIDs");
    if (null != includedIDs) {
      JsoupFilter filter;
      if (null == this.filter)
        this.filter = filter = new JsoupFilter();
      else
        filter = this.filter;
      filter.addIncludedTagIDs(includedIDs);
    }

    String[] includedClasses = config.getStringArray("includeTagClasses");
    if (null != includedClasses) {
      JsoupFilter filter;
      if (null == this.filter)
        this.filter = filter = new JsoupFilter();
      else
        filter = this.filter;
      filter.addIncludedTagClasses(includedClasses);
    }

    String[] includedTags = config.getStringArray("includeTags");
    if (null != includedTags) {
      JsoupFilter filter;
      if (null == this.filter)
        this.filter = filter = new JsoupFilter();
      else
        filter = this.filter;
      filter.addIncludedTags(includedTags);
    }

    String[] excludeSelectors = config.getStringArray("excludeSelectors");
    if (null != excludeSelectors) {
      JsoupFilter filter;
      if (null == this.filter)
        this.filter = filter = new JsoupFilter();
      else
        filter = this.filter;
      filter.addExcludedFilters(excludeSelectors);
    }

    String[] excludedIDs = config.getStringArray("excludeTagIDs");
    if (null != excludedIDs) {
      JsoupFilter filter;
      if (null == this.filter)
        this.filter = filter = new JsoupFilter();
      else
        filter = this.filter;
      filter.addExcludedTagIDs(excludedIDs);
    }

    String[] excludedClasses = config.getStringArray("excludeTagClasses");
    if (null != excludedClasses) {
      JsoupFilter filter;
      if (null == this.filter)
        this.filter = filter = new JsoupFilter();
      else
        filter = this.filter;
      filter.addExcludedTagClasses(excludedClasses);
    }

    String[] excludedTags = config.getStringArray("excludeTags");
    if (null != excludedTags) {
      JsoupFilter filter;
      if (null == this.filter)
        this.filter = filter = new JsoupFilter();
      else
        filter = this.filter;
      filter.addExcludedTags(excludedTags);
    }

    if (null != filter) {
      this.doContentFiltering = true;
      this.scrapeLinksBeforeFiltering = config.getBoolean("scrapeLinksBeforeFiltering");
      // Root tags are set even when filteringRootTags is absent, in which case null is passed.
      this.filter.setFilteringRootTags(config.getStringArray("filteringRootTags"));
    }
  }

  /**
   * Field names are the selector strings themselves; a tag field, id field or class field is first
   * turned into a selector by JsoupUtil.
   */
  private void setupContentSelection() {
    fieldSelectors = new ArrayList<>();
    String[] a;
    if (null != (a = config.getStringArray("tagFields"))) {
      for (String tagField : a)
        fieldSelectors.add(JsoupUtil.makeTag(tagField));
    }
    if (null != (a = config.getStringArray("tagIDFields"))) {
      for (String tagIDField : a)
        fieldSelectors.add(JsoupUtil.makeIDAttr(tagIDField));
    }
    if (null != (a = config.getStringArray("tagClassFields"))) {
      for (String tagClassField : a)
        fieldSelectors.add(JsoupUtil.makeClassAttr(tagClassField));
    }
    if (null != (a = config.getStringArray("selectorFields")))
      fieldSelectors.addAll(Arrays.asList(a));

    // Selection runs only when at least one selector was configured.
    doContentSelection = !fieldSelectors.isEmpty();
  }

  private void doContentSelection(Document doc, Content c) {
    for (String fieldSelector : fieldSelectors) {
      Elements fieldSelectionElements = doc.select(fieldSelector);
      if (!fieldSelectionElements.isEmpty()) {
        // at least one element was found for this selector
        List<String> fieldSelectionStrs = new ArrayList<>(fieldSelectionElements.size());
        for (Element fieldSelectionElement : fieldSelectionElements) {
          // Script elements store their code through data(), since text() skips a script's
          // contents.
          if (fieldSelectionElement.tagName().equalsIgnoreCase("script")) {
            fieldSelectionStrs.add(fieldSelectionElement.data());
          } else {
            fieldSelectionStrs.add(fieldSelectionElement.text());
          }
        }
        c.setStrings(fieldSelector, fieldSelectionStrs);
      }
    }
  }

  /**
   * Runs later, when the splitter asks for the stream, as a separate GET with no conditional
   * headers. Any status other than exactly 200 fails, and the request is kept with the stream.
   */
  private Callable<InputStream> getSplitterInputStreamCallable(String id) {
    return () -> {
      HttpGet req = new HttpGet();
      HttpContext context = setupRequest(id, 0, null, req);
      HttpResponse resp = runRequest(req, context);
      int status = resp.getStatusLine().getStatusCode();
      if (status != 200)
        throw new IOException("Non-OK HTTP status: " + status);
      return new InputStreamWrapper(req, resp.getEntity().getContent());
    };
  }

  /**
   * The token header is added before sending. A 401 triggers exactly one retry with a newly
   * requested token, and that second response is returned whatever its status.
   */
  private HttpResponse runRequest(HttpGet req, HttpContext context) throws TimeoutException, InterruptedException, ExecutionException {
    CloseableHttpClient httpClient = getHttpClient();
    if (tokenRequester != null) {
      req.addHeader(getAuthorizationHeader(tokenRequester.getAccessToken()));
    }
    HttpResponse resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeoutMS);
    int status = resp.getStatusLine().getStatusCode();
    if (status == 401 && tokenRequester != null) {
      logger.warn("Request unauthorized - trying with new access token");
      req.setHeader(getAuthorizationHeader(tokenRequester.getNewAccessToken()));
      resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeoutMS);
    }
    return resp;
  }

  private String getParseCharSet(String charSet) {
    return ((null != charSet) && Charset.isSupported(charSet)) ?
      charSet : defaultCharSet;
  }

  String getMetaEquivRedirect(Document doc) {
    String redirect = null;
    Elements elements = doc.select(META_EQUIV_REFRESH_SELECTOR);
    if (!elements.isEmpty()) {
      Element e = elements.first();
      Matcher m = META_EQUIV_REFRESH_REGEX.get().reset(e.attr("content"));
      // A bare delay without a url only refreshes the page itself
      if (m.find() && null != m.group(1)) {
        redirect = e.attr("__url__", m.group(1)).absUrl("__url__");
        if (diagnosticMode)
          logger.info("Meta http-equiv redirect: [ {} -> {} ]", doc.baseUri(), redirect);
      }
    }
    return redirect;
  }

  /**
   * obeyRobotsDelay and robotsTXT are set only when obeyRobots is on; otherwise the delay flag
   * stays false, and validateLink never reaches robotsIsAllowed.
   */
  private void setupRobots() {
    obeyRobots = config.getBoolean("obeyRobots", Boolean.valueOf("true"));
    if (obeyRobots) {
      obeyRobotsDelay = config.getBoolean("obeyRobotsDelay", Boolean.valueOf("true"));
      robotsTXT = new RobotsTxt(userAgent, config.getString("addedHeaders"));
    }
    obeyRobotsMeta = config.getBoolean("obeyRobotsMeta", Boolean.valueOf("true"));
    obeyLinkNofollow = config.getBoolean("obeyLinkNofollow", Boolean.valueOf("true"));
  }

  /**
   * Robots checks use the calling thread's client and executor, so they share the fetch's cookies
   * and timeout.
   */
  private boolean robotsIsAllowed(String url) throws MalformedURLException {
    CloseableHttpClient httpClient = getHttpClient();
    return robotsTXT.isAllowed(url, httpClient, exec.get(), timeoutMS);
  }

  private void robotsDelay(String url) throws InterruptedException, MalformedURLException {
    CloseableHttpClient httpClient = getHttpClient();
    robotsTXT.delay(url, httpClient, exec.get(), timeoutMS);
  }

  /**
   * The set removes links that normalize to the same string, and the stored order follows the
   * HashSet; a malformed start link stops init.
   */
  private void normalizeStartLinks() throws ComponentInitException {
    Set<String> startLinksNormalized = new HashSet<>();
    for (String startLink : config.getGlobalStringArray("startLinks", new String[0])) {
      try {
        startLink = linkNormalizer.normalize(startLink, "UTF-8");
      } catch (MalformedURLException|UnsupportedEncodingException e) {
        throw new ComponentInitException(e.getMessage(), e);
      }
      startLinksNormalized.add(startLink);
    }
    config.setGlobalStringArray("startLinks", startLinksNormalized.toArray(new String[startLinksNormalized.size()]));
  }

  /**
   * If any sitemap urls are configured they are added to the start links and the set of sitemap urls is initialized
   */
  private void setupSitemaps() {
    sitemapURLs = new HashSet<>();
    String[] s = config.getStringArray("sitemapURLs");
    if (null != s) {
      sitemapURLs.addAll(Arrays.asList(s));

      // A sitemap URL is added only when no identical string is already a start link.
      List<String> startLinks = new ArrayList<>(Arrays.asList(config.getGlobalStringArray("startLinks")));
      for (String sitemapURL : sitemapURLs) {
        if(!startLinks.contains(sitemapURL))
          startLinks.add(sitemapURL);
      }

      config.setGlobalStringArray("startLinks", startLinks.toArray(new String[startLinks.size()]));
    }
  }

  /**
   * If there is a multi-line config parameter for bulk start links in the bulkStartLinks parameter, split the string
   * into start links and add them to the existing start links.
   */
  private void setupBulkStartLinks() {
    // Each line becomes one start link after trimming, so a line ending in "\r\n" loses its "\r";
    // the result replaces the start links, and normalizeStartLinks later normalizes it.
    List<String> startLinks = new ArrayList<>(Arrays.asList(config.getGlobalStringArray("startLinks", new String[0])));
    String bulkURLs = config.getString("bulkStartLinks");
    if (bulkURLs != null && !bulkURLs.isEmpty()) {
      Arrays.stream(bulkURLs.split("\n")).map(String::trim).forEach(link -> startLinks.add(link));
    }
    config.setGlobalStringArray("startLinks", startLinks.toArray(new String[startLinks.size()]));
  }

  /**
   * Gives -1 when there is no checkpoint or it has no start_job_date; the value goes to
   * Sitemaps.getLinks.
   */
  private long getStartJobDate() {
    Checkpoint checkpoint = config.getFullConfig().getCheckpoint();
    if (checkpoint != null) {
      Map<String, Object> checkpointParams = checkpoint.getParams();
      if (checkpointParams.containsKey("start_job_date")) {
        long startJobDate = (Long) checkpointParams.get("start_job_date");
        logger.info("Start Job date: [{}]", startJobDate);
        return startJobDate;
      }
    }
    return -1;
  }

  /**
   * Gets the links listed by a sitemap and keeps only the valid ones.
   * @param url the sitemap url
   * @param startJobDate the job start date
   * @return all valid links extracted from the sitemap
   */
  private Set<String> getSitemapLinks(String url, long startJobDate) throws Exception {
    // Sitemap entries are validated with UTF-8, the same as start links, so robots rules and the
    // link checker also apply to them.
    CloseableHttpClient client = getHttpClient();
    SitemapsContext context = SitemapsContext.create(config);
    Set<String> sitemapLinks = Sitemaps.getLinks(url, client, exec.get(), timeoutMS, startJobDate, context, config);
    Set<String> validLinks = new HashSet<>(sitemapLinks.size());
    for (String sitemapLink: sitemapLinks) {
      String validLink = validateLink(sitemapLink, "UTF-8");
      if (null != validLink) {
        validLinks.add(validLink);
      }
    }
    return validLinks;
  }

  /**
   * Types are matched ignoring case; any type other than form or smartForm, such as basic, digest
   * or ntlm, counts as an HTTP login. The login helpers are built only for the kinds present.
   */
  private CredentialsWrapper setupCredentials() throws ComponentInitException {
    CredentialsWrapper credentialsWrapper = new CredentialsWrapper();
    for (HttpCredential credential : credentials) {
      if (credential.getType().equalsIgnoreCase("form")) credentialsWrapper.setHasFormLogins(true);
      else if (credential.getType().equalsIgnoreCase("smartForm")) credentialsWrapper.setHasSmartFormLogins(true);
      else credentialsWrapper.setHasHttpLogins(true);
    }
    if (credentialsWrapper.hasFormLogins()) {
      credentialsWrapper.setFormLogins(new FormLogins(credentials, diagnosticMode));
    }
    if (credentialsWrapper.hasSmartFormLogins()) {
      credentialsWrapper.setSmartFormLogins(new SmartFormLogins(credentials, diagnosticMode, false));
    }
    return credentialsWrapper;
  }

  /**
   * Form logins run through the current client before every request, and smart form logins do too
   * unless the browser handles them. With no login of any kind and maintainCookies off, the shared
   * cookie store is cleared for every request across all threads.
   */
  @VisibleForTesting
  HttpContext setupRequest(String origID, long lastModified, String signature, HttpGet req)
    throws URISyntaxException, IOException 
  {
    CloseableHttpClient httpClient = getHttpClient();
    HttpContext context = new BasicHttpContext();
    if (getCredentialsWrapper().hasFormLogins()) {
      getCredentialsWrapper().getFormLogins().login(httpClient);
    }
    if (getCredentialsWrapper().hasSmartFormLogins() && !jsEnabledAuth) {
      getCredentialsWrapper().getSmartFormLogins().login(httpClient, getCookieStore());
    }
    if (!maintainCookies && !getCredentialsWrapper().hasFormLogins() && !getCredentialsWrapper().hasHttpLogins() &&
        !getCredentialsWrapper().hasSmartFormLogins()) {
      // When we have no authentication in use, we clear the cookies for each request
      getCookieStore().clear();
    }
    req.setURI(URIUtils.resolve(new URI(origID), ""));
    // If-Modified-Since is sent only for a positive lastModified, formatted by the thread's RFC
    // 2822 formatter.
    if (lastModified > 0)
      req.addHeader("If-Modified-Since",
        HTTP_DATE_FORMATTER.get().format(new Date(lastModified)));
    if (null != signature)
      req.addHeader("If-None-Match", signature);
    // Extra headers from addedHeaders are applied after the conditional headers.
    String addedHeaders = config.getString("addedHeaders");
    HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);
    return context;
  }


  /**
   * The time is checked twice, once outside and once inside the lock, so at most one thread sweeps
   * in any 10-second window and the others skip the lock.
   */
  private void checkExpiredConnections() {
    if ((System.currentTimeMillis() - connExpirationTimer.get()) > 10000) {
      synchronized(this) {
        if ((System.currentTimeMillis() - connExpirationTimer.get()) > 10000) {
          manager.closeExpiredConnections();
          connExpirationTimer.set(System.currentTimeMillis());
        }
      }
    }
  }

  /**
   * Carries handleFetchEntity's results back to fetchWithRedirects: the final URL, body bytes,
   * screenshot and content.
   */
  class ResultPlaceHolder {
    String fetchedID;
    byte[] rawContent;
    String screenShot;
    Content content;
 }

  /**
   * Both flags start false, which is also what the getRobotsDirective methods return when
   * obeyRobotsMeta is off, meaning no restriction.
   */
  class RobotsDirective {
    boolean noindex = false;
    boolean nofollow = false;
  }
}
